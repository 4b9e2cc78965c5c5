/*
 * Drives a spinner from a list of strings. The closed spinner shows the selected string in the
 * spinnerdrop_down layout, with a drawable given by id on its left and an arrow on its right.
 * Drop-down rows come from getCustomView, which uses spinner_layout with plain text and no icons.
 * Neither path reuses the offered convert view, so every call inflates a fresh row.
 */
package com.belvoria.prophawk.fls_spinner_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;

public class FlsSpinnerAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> data;
    /**
     * Drawable resource shown at the start of the closed spinner's text; 0 shows no left icon.
     */
    int id;

    LayoutInflater inflater;


    public FlsSpinnerAdapter(Context context, ArrayList<String>values,int id) {
        super(context, R.layout.spinnerdrop_down, values);
        this.context = context;
        this.id=id;
        this.data = values;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the same list passed to the superclass, held by reference.
        return data.size();
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        // Passing the parent with attachToRoot false lets the row's XML layout params apply
        // without adding the row to the spinner.
        View rowView = inflater.inflate(R.layout.spinnerdrop_down, prnt, false);

        TextView txtView=(TextView)rowView.findViewById(R.id.spin_text);
        String name=data.get(pos);

        // Left drawable from id, nothing on top or bottom, and the arrow on the right.
        txtView.setCompoundDrawablesWithIntrinsicBounds(id,0,R.drawable.spinner_arrow,0);
        txtView.setText(name);
        return rowView;
    }

    public View getCustomView(int position, View cnvtView, ViewGroup prnt) {
        View rowView = inflater.inflate(R.layout.spinner_layout, prnt, false);

        String name=data.get(position);
        TextView txtView=(TextView)rowView.findViewById(R.id.spin_text);
        txtView.setText(name);

        return rowView;
    }
}
