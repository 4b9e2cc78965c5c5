/*
 * Lists address suggestions from string maps and narrows them as the user types. orig stays null
 * until the first filter pass, which snapshots the current property list into it. Every later pass
 * therefore searches that full snapshot rather than the last result. A null constraint yields null
 * results, which publishResults turns into an empty list, so the rows clear.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements Filterable {

	Context context;
	LayoutInflater inflater;
	List<HashMap<String, String>> orig, property;
	public SearchAdapter(Context context, List<HashMap<String, String>> property) {
		this.property = property;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return property.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return property.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title_expand);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_expand);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each row shows only the map's address entry; the icon view is looked up but left as the
		// layout defines it.
		holder.title.setText(property.get(position).get("address"));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				property = (ArrayList<HashMap<String, String>>) results.values;
				if (property == null) property = new ArrayList<HashMap<String,String>>(); 
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<HashMap<String, String>> filteredArrayNames = new ArrayList<HashMap<String, String>>();

				if(orig == null) orig =  property;
				if (constraint != null) {
					if (orig != null && orig.size() > 0) {
						for (HashMap<String, String> map : orig) {
							// The match is a case-insensitive substring test, so typing "oak"
							// keeps any address containing Oak. Every map must hold an address
							// entry.
							if (map.get("address").toLowerCase().contains(constraint.toString().toLowerCase()))
								filteredArrayNames.add(map);
						}
					}
					// Results are set only for a non-null constraint; an empty constraint keeps
					// every row.
					results.values = filteredArrayNames;
				}
				return results;
			}

		};
	}
	static class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
