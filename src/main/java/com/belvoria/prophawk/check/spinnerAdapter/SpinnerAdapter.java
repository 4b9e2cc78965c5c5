/*
 * Spinner adapter over a list of maps in which each row has a "name" to show and an "id" to
 * identify it. The closed spinner uses the caller's layout with the icon on the left and an arrow
 * on the right, and the drop-down list uses spinner_layout. Both layouts must contain spin_text.
 */
package com.belvoria.prophawk.check.spinnerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SpinnerAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * The same list is handed to ArrayAdapter, so getSelectedItemID and getSelectedItemName read
     * the rows the adapter shows.
     */
    private ArrayList<HashMap<String, String>> data;
    private int layout;
    private int icon;
    LayoutInflater inflater;

    public SpinnerAdapter(Context context, int layout, ArrayList<HashMap<String, String>> data, int icon) {
        super(context, layout, data);
        this.data = data;
        this.layout = layout;
        this.icon = icon;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given instead of inflating a new one.
        View rowView = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        TextView txtView = (TextView) rowView.findViewById(R.id.spin_text);
        // A drawable id of 0 leaves that side empty, so an icon of 0 shows only the arrow.
        txtView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.spinner_arrow, 0);
        txtView.setText(getSelectedItemName(position));
        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView : inflater.inflate(R.layout.spinner_layout, parent, false);
        ((TextView) rowView.findViewById(R.id.spin_text)).setText(getSelectedItemName(position));
        return rowView;
    }

    /**
     * Null if the row has no "id"; a position outside the list throws.
     */
    public String getSelectedItemID(int position) {
        return data.get(position).get("id");
    }

    public String getSelectedItemName(int position) {
        return data.get(position).get("name");
    }
}
