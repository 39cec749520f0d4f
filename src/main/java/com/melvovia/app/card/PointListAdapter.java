/*
 * Fills the point transaction list, one row per Points entry, showing the shop, the formatted date
 * and the point total. It keeps the list reference it is given; PointActivity swaps in a new list
 * through the public data field and then calls notifyDataSetChanged. getView reuses the recycled
 * row when one is passed and inflates point_list_row only when convertView is null.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvovia.app.R;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.session.Points;

import java.util.ArrayList;
import java.util.Date;

public class PointListAdapter extends BaseAdapter 
{
    private Activity activity;
    public ArrayList<Points> data;
    /**
     * Static, so each new adapter overwrites the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    private AlertDialog.Builder confirmAlert;
    
    public PointListAdapter(Activity a, ArrayList<Points> pointList) 
    {
        activity = a;
        data=pointList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() 
    {
    	return data.size();
    }

    /**
     * Returns the position itself rather than the Points entry at that position.
     */
    public Object getItem(int position) 
    {
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }
       
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        Resources resource = activity.getResources();
        if(convertView == null)
        {	
            vi = inflater.inflate(R.layout.point_list_row, null);
        }
        
        Points obj = data.get(position);       
           
        TextView txt_shop = vi.findViewById(R.id.txt_shop); 
        TextView txt_date = vi.findViewById(R.id.txt_date); 
        TextView txt_point = vi.findViewById(R.id.txt_point);
        
        // When txnshop is empty the transaction type is shown instead; txnshop must not be null,
        // since equals is called on it.
        if( obj.txnshop.equals("") )
        {
        	txt_shop.setText(obj.txntype);
        }
        else
        {
        	txt_shop.setText(obj.txnshop);
        }
        
		// The stored date string is parsed into a Date and then reformatted for display.
		Date date = Formatter.formatDateWithString(obj.txndate);
		String dateStr = Formatter.formatUpdatetimeToString(date);
		txt_date.setText(dateStr);
        
		// The total is followed by a space and the localized point label, e.g. "120" followed by
		// that label.
		String points = obj.total_point + " " + resource.getString(R.string.point_point);
		txt_point.setText(points);
		
        return vi;
    }
    
}
