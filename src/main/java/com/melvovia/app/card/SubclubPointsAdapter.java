/*
 * Binds a list of points transactions to list rows, one row per entry in data, and reuses the row
 * view the list passes in when there is one. Each row shows the shop name, or the transaction type
 * when the shop is empty, a reformatted date, and the point count followed by a localized unit
 * word.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvovia.app.R;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.session.SubclubPoints;

import java.util.ArrayList;
import java.util.Date;

public class SubclubPointsAdapter extends BaseAdapter
{
	private Activity activity;
	public ArrayList<SubclubPoints> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
	private AlertDialog.Builder confirmAlert;
	
	public SubclubPointsAdapter(Activity a, ArrayList<SubclubPoints> d) 
	{
		activity = a;
		data = d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() 
	{
		return data.size();
	}

	public Object getItem(int position) 
	{
		// Returns the position itself rather than the SubclubPoints record, so callers that need
		// the record must read data directly.
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		activity.getResources();
		if(convertView==null)
		{
			vi = inflater.inflate(R.layout.point_list_row, null);
		}
		
		SubclubPoints obj = data.get(position);
		
		TextView txt_shop = vi.findViewById(R.id.txt_shop); // shop
		TextView txt_date = vi.findViewById(R.id.txt_date); // date
		TextView txt_point = vi.findViewById(R.id.txt_point); // point
		
		// An empty txnshop falls back to txntype, and txnshop must not be null or equals throws.
		if (obj.txnshop.equals(""))
			txt_shop.setText(obj.txntype);
		else
			txt_shop.setText(obj.txnshop);
		
		// The raw date string is parsed into a Date and then rendered again in the display format
		// that Formatter produces.
		Date date = Formatter.formatDateWithString(obj.txndate);
		String dateStr = Formatter.formatUpdatetimeToString(date);
		
		txt_date.setText(dateStr);
		
		String points = obj.subclub_point+" "+activity.getResources().getString(R.string.point_point);
		txt_point.setText(points);
		
		return vi;
	}
}
