/*
 * Backs a filterable list of property rows, each a string map, binding address, status, an
 * attribute summary and a remote image into a recycled row layout. It keeps two list references:
 * orig holds every row and property holds the rows shown. getCount, getItem and getView all read
 * property, while the filter always searches orig. The filter's background pass keeps the rows
 * whose status_name contains the typed text, and its result pass swaps property and refreshes. A
 * tap on a row's camera image goes to clickListener, which the owner sets on the public field.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PropertyListAdapter extends BaseAdapter implements Filterable {

    Context context;
    LayoutInflater inflater;
    List<HashMap<String, String>> orig, property;
    public PropertyItemClickListener clickListener;
    /**
     * Index-aligned with title and concat: entry n of each list describes one attribute that
     * AMA.getAttributeString puts into the row description.
     */
    List<String> key = Arrays.asList(new String[]{"estProfit", "az", "hard_costs", "ac"});
    List<String> title = Arrays.asList(new String[]{"Estimate Profit", "List Price", "Hard Cost", "List Date"});
    List<String> concat = Arrays.asList(new String[]{"\n", "\n", "\n", "\n"});

    public PropertyListAdapter(Context context, List<HashMap<String, String>> property) {
        this.orig = property;
        // Both references start on the same list, so an unfiltered adapter shows every row.
        this.property = orig;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateDataSet(List<HashMap<String, String>> property) {
        // Appends to the full list and points property back at it, so any active filter is dropped
        // and every row shows after the refresh.
        this.orig.addAll(property);
        this.property = orig;
        notifyDataSetChanged();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row; the holder caches the child views on
        // the row's tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_property, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.text_name);
            holder.status = (TextView) convertView.findViewById(R.id.text_status);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.desc = (TextView) convertView.findViewById(R.id.text_desc);
            holder.button = (ImageView) convertView.findViewById(R.id.cameraButton);
            holder.statusContainer = (LinearLayout) convertView.findViewById(R.id.status_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final HashMap<String, String> map = getItem(position);

        // The listener is set on every bind because a recycled row would otherwise report the
        // position and map of the row it showed before.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.selectedItem(position, map);
            }
        });

        // Each map needs a property_location_address entry, and the address is shown upper-cased.
        holder.name.setText(map.get("property_location_address").toUpperCase());
        System.out.println("HashMap : " + map);
        String strDesc = AMA.getAttributeString(context, map, key, title, concat);

        holder.desc.setText(strDesc);

        // This string is used when the map has no propertyImage, so Picasso always receives a
        // non-null path; the placeholder drawable shows while the image loads.
        String propertyImage = "http://";

        if (map.get("propertyImage") != null) {
            propertyImage = map.get("propertyImage");
        }
        // The status strip is hidden only when status_name is present but empty. A missing key
        // leaves the strip visible with no text, and any other value shows it.
        if (map.get("status_name") != null && map.get("status_name").equals("") ) {
            holder.statusContainer.setVisibility( View.GONE );
        } else {
            holder.statusContainer.setVisibility( View.VISIBLE );
        }

        holder.status.setText( map.get( "status_name" ) );
        Picasso.get().load(propertyImage).placeholder(R.drawable.streetview_pl).into(holder.image);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // A null result comes from a null constraint and restores the full list rather
                // than an empty one.
                property = (ArrayList<HashMap<String, String>>) results.values;
                if (property == null) property = orig;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                List<HashMap<String, String>> filteredArrayNames = new ArrayList<HashMap<String, String>>();

                // Matching is a case-insensitive substring test on status_name. For example, "act"
                // keeps rows whose status is Active or Inactive, and rows without a status are
                // skipped.
                if (orig == null) orig = property;
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (HashMap<String, String> map : orig) {
                            if (map.get("status_name") != null && map.get("status_name").toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredArrayNames.add(map);
                            }
                        }
                    }
                    // An empty constraint keeps every row that has a status, since any string
                    // contains the empty string.
                    results.values = filteredArrayNames;
                }
                return results;
            }

        };
    }

    public interface PropertyItemClickListener {
        void selectedItem(int position, HashMap<String, String> property);
    }

    static class ViewHolder {
        TextView name, status, desc;
        ImageView image, button;
        LinearLayout statusContainer;
    }
}
