/*
 * Shows string maps by the value under keyName, marks selected rows with a check mark and narrows
 * the list with a case-insensitive substring filter. The selection sits in the public
 * selectedValue list, which callers edit directly and getView reads on every bind. The filter
 * stores the first list it sees in orig and always searches that list. It then publishes the
 * matches as the new property list, which getCount, getItem and getView read.
 */
package com.belvoria.prophawk.rowdy_drive_list.adapter;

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

public class SearchValueAdapter extends BaseAdapter implements Filterable {
    Context context;
    ArrayList<HashMap<String, String>> property;
    LayoutInflater inflater;
    /**
     * Rows are matched with equals, so a row counts as selected when a map with the same entries
     * is present.
     */
    public ArrayList<HashMap<String, String>> selectedValue = new ArrayList<>();
    /**
     * Snapshot of the unfiltered rows, assigned on the first filtering pass only, so narrowing and
     * then widening a search both search the full list.
     */
    ArrayList<HashMap<String, String>> orig;
    String keyName;

    public SearchValueAdapter(Context context, ArrayList<HashMap<String, String>> property,String key) {
        this.property = property;
        this.context = context;
        this.keyName = key;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return property.size();
    }

    @Override
    public HashMap<String, String> getItem(int i) {
        return property.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.text_view, null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.textView);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.check_mark);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.title.setText(getItem(position).get(keyName));
        // INVISIBLE rather than GONE keeps the check mark's space in the row whether or not it is
        // checked.
        if (selectedValue.contains(getItem(position))) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; the fragment fetches one once and reuses it.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Receives the list built in performFiltering; a null result, which a null
                // constraint produces, becomes an empty list.
                property = (ArrayList<HashMap<String, String>>) results.values;
                if (property == null) {
                    property = new ArrayList<HashMap<String, String>>();
                }

                notifyDataSetChanged();


            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                ArrayList<HashMap<String, String>> FilteredArrayNames = new ArrayList<>();
                if (orig == null) {
                    orig = property;
                }

                if (constraint != null) {
                    // An empty query returns the stored original list itself.
                    if (constraint.equals("")) {

                        // set the Original result to return
                        results.values = orig;
                        return results;
                    }
                    if (orig != null && orig.size() > 0) {
                        // search content in the original list
                        constraint = constraint.toString().toLowerCase();
                        for (HashMap<String, String> g : orig) {
                            if (g.get(keyName).toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(g);
                            }
                        }
                    }

                    results.values = FilteredArrayNames;
                }

                return results;
            }
        };
    }

    static class ViewHolder {
        TextView title;
        ImageView imageView;
    }
}
