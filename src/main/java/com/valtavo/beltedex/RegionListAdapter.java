/*
 * Builds the rows of the regions sheet from a string array: each row shows the region name and a
 * flag loaded remotely by that name, with the default flag while loading or on failure. Rows are
 * recycled through a ViewHolder kept in the view tag, so the child views are looked up only when a
 * row is first inflated.
 */
package com.valtavo.beltedex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class RegionListAdapter extends ArrayAdapter<String> {

	private String[] regions;
	private Context context;

	RegionListAdapter(String[] rgns, Context ctx) {
		super(ctx, R.layout.region_list_item, rgns);
		this.context = ctx;
		this.regions = rgns;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.region_list_item, parent, false);

			holder.regionName = convertView.findViewById(R.id.region_name);
			holder.regionIcon = convertView.findViewById(R.id.region_icon);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// A null or empty array shows a reload prompt in the row instead of a region.
		if (regions != null && regions.length > 0) {
			holder.regionName.setText(regions[i]);

			Picasso.get()
					.load("https://content.weltadex.com/Flags/" + regions[i] + ".png")
					.placeholder(R.drawable.flag_default).error(R.drawable.flag_default)
					.into(holder.regionIcon);
		} else {
			holder.regionName.setText("Try reload regions");
		}

		return convertView;
	}

	private static class ViewHolder {

		TextView regionName;
		ImageView regionIcon;
	}
}
