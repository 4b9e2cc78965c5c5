/*
 * Shows a list of string maps as a grid of square images, loading each one with Picasso from a
 * base media URL plus the item's "path" value. Rows are recycled through a ViewHolder kept in each
 * view's tag. A tap on an image is passed to the one listener set through setCustomButtonListner,
 * with the item's position and its relative path rather than the full URL.
 */
package com.belvoria.prophawk.driveReport.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.SquareImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GridViewAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; each map is expected to carry a "path" key, which getView
     * reads both for the image URL and for the click callback.
     */
    ArrayList<HashMap<String,String>> values;
    Context context;
    LayoutInflater inflater;
    public GridViewAdapter(Context context, ArrayList<HashMap<String,String>> values)
    {
        this.values=values;
        this.context=context;
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; its holder is stored as the
        // tag so that later rebinds skip findViewById.
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.sub_grid_layout,null);
            holder=new ViewHolder();
            holder.image=(SquareImageView) convertView.findViewById(R.id.image);
            holder.ll=(RelativeLayout)convertView.findViewById(R.id.ll);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder) convertView.getTag();
        }

        // The base comes from the prophawk.media_url system property when it is set, otherwise
        // from the built-in default, and the path is appended as is, so a path of a/b.jpg becomes
        // base + a/b.jpg; a map without a path key appends "null".
        String path = System.getProperty("prophawk.media_url", "https://www.media-store.example/") + getItem(position).get("path");
        // A new listener is attached on every bind and replaces the one from the view's previous
        // position, so a recycled view reports the position it now shows.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until a listener has been set.
                if (customListner != null) {
                    customListner.onButtonClickListner(position,getItem(position).get("path"));
                }
            }
        });
        Log.e("PATH",path);
        // fit() waits for the view's measured size and centerCrop() fills the square without
        // distortion; Picasso cancels an earlier pending load into the same recycled view.
        Picasso.get()
                .load(path)
                .fit()
                .centerCrop()
                .into(holder.image);
        return convertView;
    }

    static class ViewHolder
    {
        SquareImageView image;
        RelativeLayout ll;
    }

    public interface GridItemSelectListener {
        public void onButtonClickListner(int position,String path);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null turns tap reporting off.
     */
    GridItemSelectListener customListner;
    public void setCustomButtonListner(GridItemSelectListener listener) {
        this.customListner = listener;
    }

}
