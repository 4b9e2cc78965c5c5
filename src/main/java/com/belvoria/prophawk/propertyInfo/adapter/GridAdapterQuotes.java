/*
 * Same grid as GridAdapter, but each entry is a map whose Name value labels the button, and a tap
 * hands the whole map to the listener. Rows are recycled through ViewHolder and rebound on every
 * getView call.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GridAdapterQuotes extends BaseAdapter {

    ArrayList<HashMap<String,String>>  values;

    LayoutInflater inflater;

    Context context;

    public interface CustomButtonListener {
        /**
         * Receives the position, the tapped ripple view, and the map at that position.
         */
        void onButtonClickListner(int position, View icon, HashMap<String,String> map);
    }

    CustomButtonListener customListner;


    public GridAdapterQuotes(Context context, ArrayList<HashMap<String, String>> items) {
        this.values = items;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The adapter reads the list it was given, so changes the caller makes to that list show
        // after the grid is redrawn.
        return values.size();
    }

    @Override
    public HashMap<String, String> getItem(int arg0) {
        return values.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    static class ViewHolder {
        Button btn;
        MaterialRippleLayout ripple;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (convertView == null) {

            view = inflater.inflate(R.layout.grid_sub_view, null);
            holder = new ViewHolder();

            holder.btn = (Button) view.findViewById(R.id.btn);
            holder.ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);

            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }
        holder.ripple.setTag(position);
        holder.btn.setTag(position);
        // The listener is replaced on each bind so the position and map match the row's current
        // entry; taps are dropped while no listener is set.
        holder.ripple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                {
                    if (customListner != null) {
                        customListner.onButtonClickListner(position, v,getItem(position));
                    }
                }
            }
        });

        // A map without a Name key passes null, which leaves the button showing empty text.
        holder.btn.setText(getItem(position).get("Name"));


        return view;
    }

    public void setCustomButtonListner(CustomButtonListener listener) {
        this.customListner = listener;
    }
}
