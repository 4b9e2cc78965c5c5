/*
 * Shows and filters address strings for an autocomplete field, drawn from maps keyed "address" and
 * "id". getItem records the last position it was asked for, and getID reads the id at that
 * position.
 */
package com.belvoria.prophawk.timecard.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoCompleteAdater extends ArrayAdapter<String>  implements Filterable {
	
	/**
	 * property holds the rows currently shown; orig keeps the full list once filtering has begun.
	 */
	ArrayList<HashMap<String, String>> property, orig;
	int selectedItem;
	
	public AutoCompleteAdater(Context context, int textViewResourceId,
			ArrayList<HashMap<String, String>> property) {
		super(context, textViewResourceId);
		this.property = property;
	}
	
	@Override
	public int getCount() {
		return property.size();
	}

	@Override
	public String getItem(int position) {
		selectedItem = position;
		return property.get(position).get("address");
	}
	
	public String getID() {
		return property.get(selectedItem).get("id");
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
				
				// The first filter pass saves the full list, so later passes search every row, not
				// the previous result.
				if (orig == null)
					orig = property;
				
				// With a null constraint, values stays null and publishResults shows an empty
				// list.
				if (constraint != null) {
					if (orig != null && orig.size() > 0) {
						for (HashMap<String, String> item : orig) {
							// Matching ignores case and looks anywhere in the address, so "ELM"
							// matches "12 Elm St".
							if (item.get("address").toLowerCase().contains(constraint.toString().toLowerCase()))
								results.add(item);
						}
					}
					oReturn.values = results;
				}
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				property = (ArrayList<HashMap<String, String>>) results.values;
				if (property == null)
					property = new ArrayList<>();
				notifyDataSetChanged();
			}
		};
	}
}
