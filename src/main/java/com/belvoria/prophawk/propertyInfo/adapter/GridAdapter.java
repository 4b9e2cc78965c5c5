/*
 * Shows a grid of string entries as ripple buttons and reports taps through CustomButtonListener.
 * Entries equal to one of the two names in items are drawn as plain labels with the button hidden.
 * The entry "Take Photos" also shows an icon. Rows are recycled through ViewHolder, so every
 * visibility is set in both branches on each bind.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.R;

import java.util.Arrays;
import java.util.List;

public class GridAdapter extends BaseAdapter {

    String[] values;

    LayoutInflater inflater;

    Context context;

    /**
     * Receives the position and the tapped ripple view; this adapter always passes null for icon.
     */
    public interface CustomButtonListener {
        void onButtonClickListner(int position, View value, ImageView icon);
    }

    CustomButtonListener customListner;

    public GridAdapter(Context context, String[] values) {
        this.values = values;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public String getItem(int arg0) {
        return values[arg0];
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    static class ViewHolder {
        Button btn;
        MaterialRippleLayout ripple;
        ImageView imageView;
        TextView label;
    }

    // entries shown as section labels instead of buttons
    List<String> items = Arrays.asList("Acme Texas Foreclosure", "Other Services");

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (convertView == null) {

            view = inflater.inflate(R.layout.grid_sub_view, null);
            holder = new ViewHolder();

            holder.btn = (Button) view.findViewById(R.id.btn);
            holder.ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            holder.imageView = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);

            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }
        // Tags and the click listener are reset on each bind because a recycled row may still
        // carry an earlier position.
        holder.ripple.setTag(position);
        holder.btn.setTag(position);
        holder.ripple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                {
                    // Taps made before setCustomButtonListner is called are ignored.
                    if (customListner != null) {
                        customListner.onButtonClickListner(position, v, null);
                    }
                }
            }
        });

        holder.btn.setText(getItem(position));

        // Both branches are needed because a recycled row may last have shown the Take Photos
        // icon.
        if (getItem(position).equals("Take Photos")) {
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // For a label entry the button text is still set, but its ripple is hidden, so only the
        // label can be seen and it cannot be tapped.
        if(items.contains(getItem(position))){
            holder.label.setVisibility(View.VISIBLE);
            holder.ripple.setVisibility(View.GONE);
            holder.label.setText(getItem(position));
        }else{
            holder.label.setVisibility(View.GONE);
            holder.ripple.setVisibility(View.VISIBLE);
        }



        return view;
    }

    public void setCustomButtonListner(CustomButtonListener listener) {
        this.customListner = listener;
    }
}
