/*
 * Shows a list of properties, each a map of string fields, with address, distance in miles, a
 * favorite heart and, for some rows, a drive-order car icon. getView binds each row through a
 * recycled ViewHolder and resets every icon so a reused row keeps nothing from the row it showed
 * before. Tapping the heart flips the row's "favorite" value in the shared map and posts the
 * change to the "favoritefls" endpoint. Tapping the car icon passes the row to itemClick.
 * getAttributeString builds two-colour "label : value" text from parallel lists.
 */
package com.belvoria.prophawk.rowdy_drive_list.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriveListAdapter extends BaseAdapter {

    /**
     * Implemented by the host to react when a row's car icon is tapped; it receives the row map
     * itself.
     */
    public interface DriveListAdapterClick {
        void carIconSelected(HashMap<String, String> item);
    }
    Context context;
    public ArrayList<HashMap<String, String>> property;
    public DriveListAdapterClick itemClick;
    LayoutInflater inflater;
    /**
     * When true the heart is hidden, so favorites cannot be toggled from this list.
     */
    private boolean isAdmin;

    public DriveListAdapter(Context context, ArrayList<HashMap<String, String>> property, boolean isAdmin) {
        this.property = property;
        this.context = context;
        this.isAdmin = isAdmin;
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
            view = inflater.inflate(R.layout.fls_sub_drive_list, null);

            viewHolder = new ViewHolder();
            viewHolder.haddress = (TextView) view.findViewById(R.id.houseAddress);
            viewHolder.distance = (TextView) view.findViewById(R.id.distance);
            viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
            viewHolder.car_icon = (ImageView) view.findViewById(R.id.car_icon);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        final HashMap<String, String> item = property.get(position);


        viewHolder.haddress.setText(item.get("property_address"));
        viewHolder.distance.setText(item.get("distance") + " miles");
        viewHolder.haddress.setTextColor(Color.GRAY);
        viewHolder.distance.setTextColor(Color.GRAY);
        // Visibility and drawable are set on every bind because the view may be recycled from
        // another row; heart_fill is used only when "favorite" is exactly "1".
        viewHolder.favorite.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
        viewHolder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
        if (item.get("favorite") != null && item.get("favorite").equals("1"))
            viewHolder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_fill));
        // Hidden by default and shown only for rows that carry a "drive_ordered" key: "1" shows
        // the filled car, any other value shows the blank one.
        viewHolder.car_icon.setVisibility(View.GONE);

        if (item.containsKey("drive_ordered")) {
            viewHolder.car_icon.setVisibility(View.VISIBLE);
            if (item.get("drive_ordered").equals("1"))
                viewHolder.car_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.carfill));
            else
                viewHolder.car_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.carblank));

            viewHolder.car_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClick != null) itemClick.carIconSelected(item);
                }
            });
        }
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalViewHolder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_fill));
                HashMap<String, String> clicked = property.get(position);
                // A current "1" becomes "0" and is sent as "remove"; a missing or any other value
                // becomes "1" and is sent as "add". The icon is first set to filled and switched
                // back to the empty heart when the new value is "0".
                String favorite = clicked.get("favorite") != null && clicked.get("favorite").equals("1") ? "0" : "1";
                if (favorite.equals("0"))
                    finalViewHolder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart));

                // Writes into the map the adapter holds, so later binds of this row show the new
                // state. The map is changed before the request is sent, and onFailure leaves it as
                // changed.
                clicked.put("favorite", favorite);

                RequestParams params = new RequestParams();
                params.put("type", favorite.equals("1") ? "add" : "remove");
                params.put("id", clicked.get("id"));

                // The request carries AMA.User_ID; on success it hides the shared progress
                // indicator and prints the response body.
                API.post("favoritefls", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        ProgressBar.hideProgress();
                        try {
                            System.out.println(new String(responseBody));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            }
        });

        return view;
    }

    /**
     * Joins "label : value" pairs, with the label in colorPrimaryDark and the value in gray, using
     * the separator at the same index. For example, identifers ["Beds","Baths"], values
     * ["beds","baths"], seprators [", "] and item beds=3, baths=2 give "Beds : 3, Baths : 2".
     * identifers must be at least as long as values, and seprators at most one shorter.
     */
    SpannableStringBuilder getAttributeString(HashMap<String, String> item,
                                              List<String> values, List<String> identifers, List<String> seprators) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int start = 0;

        for (int i = 0; i < values.size(); i++) {

            String s = identifers.get(i) + " : ";

            builder.append(s);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            s = item.get(values.get(i));
            // start moves past the label so the gray span covers only the value.
            start = builder.length();

            builder.append(s);

            builder.setSpan(new ForegroundColorSpan(Color.GRAY), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (i < values.size() - 1)
                builder.append(seprators.get(i));

            // Reset after the separator, so separators get no colour span.
            start = builder.length();
        }

        return builder;
    }


    static class ViewHolder {
        TextView haddress, distance;
        ImageView favorite, car_icon;
    }
}
