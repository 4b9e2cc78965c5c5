/*
 * Spinner adapter over a private copy of the given strings, with an optional hint placed first as
 * entry 0. getCount, both row views and getSelectedItem read that copy, so with a hint every real
 * item sits one position later. The hint row is drawn in gray and getSelectedItem maps it to null.
 * The closed spinner uses the spinnerdrop_down layout and the open list uses spinner_layout.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;

public class MySpinnerAdapter extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> data;
    public String hint = null;
    LayoutInflater inflater;


    public MySpinnerAdapter(Context context, ArrayList<String> objects, String hint)
    {
        super(context, R.layout.spinnerdrop_down, objects);
        this.context = context;
        this.hint = hint;
        // Cloning keeps the hint out of the caller's list; the clone is shallow, sharing the same
        // strings.
        data=(ArrayList<String>) objects.clone();

        // the hint is shown as the first entry
        if(hint !=null)
            data.add(0,hint);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Counts the copy, so a hint with three items gives 4.
     */
    public int getCount(){
        return data.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return  getCustomView(position, convertView, parent);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView.
        View rowview = inflater.inflate(R.layout.spinnerdrop_down, parent, false);
        TextView tv_spin = (TextView)rowview.findViewById(R.id.spin_text);


        if(position==0 && hint!=null) {
            tv_spin.setTextColor(Color.GRAY);
        } else {
            tv_spin.setTextColor(Color.BLACK);
        }
        tv_spin.setText(data.get(position));

        return rowview;
    }

    // This view starts when we click the spinner.
    public View getCustomView(final int position, View convertView, ViewGroup parent) {

        // Used by getDropDownView for every open-list row; entry 0 is gray only when a hint
        // exists.
        View rowview = inflater.inflate(R.layout.spinner_layout, parent, false);
        TextView tv_spin = (TextView)rowview.findViewById(R.id.spin_text);

        tv_spin.setText(data.get(position));

        if(position==0 && hint!=null) {
            tv_spin.setTextColor(Color.GRAY);
        } else {
            tv_spin.setTextColor(Color.BLACK);
        }

        return rowview;
    }

    /**
     * With hint set and items [A, B], index 0 returns null and index 2 returns B; without a hint,
     * index 0 returns A.
     */
    public String getSelectedItem(int index) {
        if (index == 0 && hint !=null) {
            return null;
        }
        return  data.get(index);
    }
}
