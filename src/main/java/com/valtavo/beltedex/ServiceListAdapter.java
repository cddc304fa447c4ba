/*
 * Builds the rows of the services sheet using the region row layout and its view ids. Each icon
 * URL comes from the service name passed through getServiceImgName, with the default flag as
 * placeholder and error image. A ViewHolder kept in the view tag saves repeated view lookups when
 * rows are recycled.
 */
package com.valtavo.beltedex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.squareup.picasso.Picasso;

public class ServiceListAdapter extends ArrayAdapter<String> {

	private String[] services;
	private Context context;

	ServiceListAdapter(String[] svcs, Context ctx) {
		super(ctx, R.layout.region_list_item, svcs);
		this.context = ctx;
		this.services = svcs;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.region_list_item, parent, false);

			holder.serviceName = convertView.findViewById(R.id.region_name);
			holder.serviceIcon = convertView.findViewById(R.id.region_icon);
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		// A null or empty array shows the same reload prompt text the region adapter uses.
		if (services != null && services.length > 0) {
			holder.serviceName.setText(services[i]);
			String serviceIconURI = "https://content.weltadex.com/services/" + UtilMethods.getServiceImgName(services[i]) + ".png";
			Picasso.get()
					.load(serviceIconURI)
					.placeholder(R.drawable.flag_default).error(R.drawable.flag_default)
					.into(holder.serviceIcon);
		} else {
			holder.serviceName.setText("Try reload regions");
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView serviceName;
		ImageView serviceIcon;
	}
}
