/*
 * An adapter that turns a list of Store objects into rows built from one layout. Each row holds
 * three sections: a map button, a store block and a description. Position 0 shows only the map
 * button, the last position shows only the description, and every position in between shows one
 * store. getView hides all three sections before showing one, so a recycled row never keeps a
 * section from its earlier position. Tapping the map button opens NearbyActivity from the
 * adapter's activity.
 */
package com.melvovia.app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovia.app.Global;
import com.melvovia.app.R;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.Store;

import java.util.ArrayList;

public class StoreListAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<Store> data;
    /**
     * The inflater is static, so all adapter instances share it, and each new adapter replaces it
     * with its own activity's inflater.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    private AlertDialog.Builder confirmAlert;

    public StoreListAdapter(Activity a, ArrayList<Store> d) 
    {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
    
    public int getCount() {
        // The count includes the first and last entries, which are shown as the map button and the
        // description rather than as stores. With a one-element list, position 0 is also the last
        // position, but the map button branch is checked first and wins.
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View vi = convertView;
    	activity.getResources();
    	
        if(convertView==null)
            vi = inflater.inflate(R.layout.store_list_row, null);

        ImageButton btn_map = vi.findViewById(R.id.btn_map);
        btn_map.setOnClickListener(new mapButtonListener());

        TextView txt_desc = vi.findViewById(R.id.txt_desc);
        
        RelativeLayout row = vi.findViewById(R.id.row);
        TextView txt_name = vi.findViewById(R.id.txt_name);
        TextView txt_addr = vi.findViewById(R.id.txt_addr);
        ImageView img_logo = vi.findViewById(R.id.img_logo);
        ImageView dot = vi.findViewById(R.id.dot);
        
        // A recycled convertView may still show another position's section, so all three are
        // hidden first and then exactly one is made visible.
        btn_map.setVisibility(View.GONE);
        txt_desc.setVisibility(View.GONE);
        row.setVisibility(View.GONE);

        // first row is the map button, last row the description, the rest are stores
        if(position==0)
        {
        	btn_map.setVisibility(View.VISIBLE);
        }
        else if(position==data.size()-1)
        {
        	txt_desc.setVisibility(View.VISIBLE);
        }
        else
        {
        	Store obj = data.get(position);
        	
        	row.setVisibility(View.VISIBLE);
        	
        	// The _ct fields are the default, and the _en fields are used only when Language
        	// reports Global.LANG_EN.
        	String name = obj.location_ct;
        	String addr = obj.address_ct;
        	if(Language.getLang()==Global.LANG_EN)
        	{
        		name = obj.location_en;
        		addr = obj.address_en;
        	}
        	
        	txt_name.setText(name);
        	txt_addr.setText(addr);
        	
        	// The logo is reset to visible because a recycled row may have hidden it. "ban1.png"
        	// hides the logo, "ban2.png" and "ban3.png" map to bundled drawables, and any other
        	// icon leaves whatever image the recycled view already held. The icon must be
        	// non-null, or equals throws.
        	img_logo.setVisibility(View.VISIBLE);
        	if(obj.icon.equals("ban1.png"))
        	{
        		img_logo.setVisibility(View.GONE);
        	}
        	else if(obj.icon.equals("ban2.png"))
        	{
        		img_logo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ban2));
        	}
        	else if(obj.icon.equals("ban3.png"))
        	{
        		img_logo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ban3));
        	}
        }

        return vi;
    }
    
    private class mapButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent it = new Intent(activity.getApplicationContext(), NearbyActivity.class);
        	activity.startActivity(it);
		}
	}
}
