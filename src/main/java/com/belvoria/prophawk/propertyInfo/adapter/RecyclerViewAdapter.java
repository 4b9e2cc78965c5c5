/*
 * Shows a JSON array of properties in a RecyclerView, one object per row, with the address fields
 * as text and the street image loaded by Picasso. Each bind reads the object at its position. A
 * tap on the row reads that object's PropertyID and asks the hosting HomeActivity to add a
 * PropertyDetails fragment for it. The context given to the constructor must be a HomeActivity,
 * because the click handler casts it.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.propertyInfo.PropertyDetails;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    Context mcontext;
    /**
     * getItemCount and onBindViewHolder both read this array directly; the adapter keeps no copy
     * of it.
     */
    JSONArray jsonArray;

    public RecyclerViewAdapter(Context context, JSONArray jsonArray) {

        this.mcontext = context;
        this.jsonArray = jsonArray;

    }

    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        LayoutInflater inflater = LayoutInflater.from(mcontext);
        View view = inflater.inflate(R.layout.recycler_view_item, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final TextView propertyAddress = viewHolder.propertyAddress;
        final TextView propertyCity = viewHolder.propertyCity;
        final TextView propertyState = viewHolder.propertyState;
        final TextView propertyZipCode = viewHolder.propertyZipCode;
        final RelativeLayout relativeLayout = viewHolder.clickItem;
        final ImageView propertyImage = viewHolder.propertyImage;

        // The click reads PropertyID only when the row is tapped, using the position captured at
        // bind time. A missing key is caught and printed, and no fragment opens.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    String PropertyID = jsonArray.getJSONObject(position).getString("PropertyID");

                    // Open the details fragment for this property
                    ((HomeActivity) mcontext).addFragment(PropertyDetails.newInstance(PropertyID), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A missing key throws JSONException, which skips the remaining setText and image calls
        // for this row; the exception is only printed.
        try {
            propertyAddress.setText(jsonArray.getJSONObject(position).getString("PropertyAddress"));
            propertyCity.setText(jsonArray.getJSONObject(position).getString("PropertyCity"));
            propertyState.setText(jsonArray.getJSONObject(position).getString("PropertyState"));
            propertyZipCode.setText(jsonArray.getJSONObject(position).getString("PropertyZipCode"));

            Picasso.get().load(jsonArray.getJSONObject(position).getString("StreetImage")).into(propertyImage);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // There is one row per array element, with no extra header or footer rows.
        return jsonArray.length();
    }

    /**
     * Looks up each child view once, when the row is created, so each bind only sets content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView propertyAddress;
        public TextView propertyCity;
        public TextView propertyState;
        public TextView propertyZipCode;
        public RelativeLayout clickItem;
        public ImageView propertyImage;

        public ViewHolder(View itemView) {
            super(itemView);

            propertyAddress = (TextView) itemView.findViewById(R.id.property_address);
            propertyCity = (TextView) itemView.findViewById(R.id.property_city);
            propertyState = (TextView) itemView.findViewById(R.id.property_state);
            propertyZipCode = (TextView) itemView.findViewById(R.id.property_zip_code);
            clickItem = (RelativeLayout) itemView.findViewById(R.id.click_item);
            propertyImage = (ImageView) itemView.findViewById(R.id.property_image);

        }

    }
}
