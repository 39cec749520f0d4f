/*
 * Fills the subclub grid's cells from the data list: each cell gets its logo through ImageLoader
 * and its point count followed by a localized unit. Recycled cells are rebound from scratch on
 * every getView call.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovia.app.R;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.session.Subclub;

import java.util.ArrayList;

/**
 * Cell adapter for the card screen's subclub grid; each cell shows the subclub's logo and its
 * points, in list order.
 */
public class SubclubListAdapter extends BaseAdapter
{
	private Activity activity;
	public ArrayList<Subclub> data;
	/**
	 * Static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public SubclubListAdapter(Activity a, ArrayList<Subclub> d)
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
		return data.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if(convertView==null)
		{
			// Inflated without attaching to the parent; only the first view for a cell slot is
			// inflated, and later calls reuse convertView.
			vi = inflater.inflate(R.layout.subclub_cell, parent, false);
		}

		Subclub obj = data.get(position);

		ImageView img_logo = vi.findViewById(R.id.subclub_logo);
		TextView txt_point = vi.findViewById(R.id.subclub_point);

		// A null or empty logo sets a transparent image, which also clears the logo left on a
		// recycled cell.
		if (obj.logopic == null || obj.logopic.equals(""))
			img_logo.setImageResource(android.R.color.transparent);
		else
			imageLoader.DisplayImage(obj.logopic, img_logo);

		// For example, point 120 shows as "120 " followed by the point_point string.
		txt_point.setText(obj.point + " " + activity.getResources().getString(R.string.point_point));

		return vi;
	}
}
