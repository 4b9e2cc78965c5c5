/*
 * Shows label and value pairs in two columns, taking labels from title and values from the
 * index-matched value list. Each value is tried as a java.net.URL. Values that parse get a
 * tappable ripple that opens them with an ACTION_VIEW intent, and the rest are shown as plain
 * text. The row count follows title, so value needs at least as many entries.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.R;

import java.net.URL;
import java.util.ArrayList;

public class StatusAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<String> title;
	ArrayList<String> value;

	public StatusAdapter(Context context, ArrayList<String> title, ArrayList<String> value) {
		this.title = title;
		this.value = value;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return title.size();
	}

	@Override
	public String getItem(int position) {
		return title.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sub_multi_column_list, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.rippleLayout = (MaterialRippleLayout) convertView.findViewById(R.id.ripple_login);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(getItem(position));

		final String inputUrl = value.get(position);

		URL url = null;

		// The URL constructor throws for text without a known protocol such as http or https, so a
		// value like Pending lands in the plain-text branch.
		try {
			url = new URL(inputUrl);
		} catch (Exception e) {
			// not a URL, shown as plain text
		}

		// Both branches set visibility explicitly because a recycled row may still carry the other
		// branch's state.
		if (url == null) {
			holder.desc.setText(inputUrl);
			holder.desc.setVisibility(View.VISIBLE);
			holder.rippleLayout.setVisibility(View.GONE);
		} else {
			holder.desc.setText(inputUrl);
			holder.desc.setVisibility(View.GONE);
			holder.rippleLayout.setVisibility(View.VISIBLE);
			holder.rippleLayout.setTag(inputUrl);
			// inputUrl is final, so the listener opens the value bound to this row, and each
			// rebind replaces the listener.
			holder.rippleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("URL", inputUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(inputUrl));
					context.startActivity(i);
				}
			});
		}

		return convertView;
	}

	static class ViewHolder {
		TextView title, desc;
		MaterialRippleLayout rippleLayout;
	}
}
