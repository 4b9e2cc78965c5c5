/*
 * Binds a list of string maps, one per property, to rows of a list view. Each row caches its four
 * text views in a ViewHolder, fills them from fixed keys of the row's map and greys them all. The
 * map list is stored as passed, not copied, so getCount and getView read its current contents. A
 * helper builds a colored "label : value" string from parallel key, label and separator lists.
 */
package com.belvoria.prophawk.driveList.adapter;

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
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriveListAdapter extends BaseAdapter {
    Context context;
    /**
     * Rows to show, one map per row; read by position in getCount, getItem and getView.
     */
    ArrayList<HashMap<String, String>> property;
    LayoutInflater inflater;

    public DriveListAdapter(Context context, ArrayList<HashMap<String, String>> property) {
        this.property = property;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, so the four findViewById lookups
        // run only when a new row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sub_drive_list, null);
            holder = new ViewHolder();
            holder.bidAddress = (TextView) convertView.findViewById(R.id.bidAddress);
            holder.haddress = (TextView) convertView.findViewById(R.id.houseAddress);
            holder.auction_date = (TextView) convertView.findViewById(R.id.auction_date);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        HashMap<String, String> item = property.get(position);
        holder.haddress.setText(item.get("House_Address"));
        holder.bidAddress.setText(item.get("address"));
        // Shows both date keys, e.g. Auction_Date "Mon" and auction_date "3 days" give "Mon (3
        // days)"; a missing key is concatenated as "null".
        holder.auction_date.setText(item.get("Auction_Date")+" ("+item.get("auction_date")+")");
        // For example, distance "2.4" shows as "2.4 miles".
        holder.distance.setText(item.get("distance") + " miles");

        // Colors are set on every bind, so a recycled row ends up grey whatever it showed before.
        holder.bidAddress.setTextColor(Color.GRAY);
        holder.haddress.setTextColor(Color.GRAY);
        holder.auction_date.setTextColor(Color.GRAY);
        holder.distance.setTextColor(Color.GRAY);
        return convertView;
    }

    static class ViewHolder {
        TextView bidAddress, haddress, auction_date, distance;

    }

    /**
     * For each index x, appends attr.get(x) and " : " in colorPrimaryDark, then the value
     * item.get(attrObj.get(x)) in gray, and separator.get(x) between pairs but not after the last.
     * The separator gets no span. attr needs at least attrObj's size and separator one less.
     * Example with attr [Beds, Baths], values 3 and 2, separator [", "]: "Beds : 3, Baths : 2".
     */
    SpannableStringBuilder getAttributeString(HashMap<String, String> item, List<String> attrObj, List<String> attr, List<String> separator) {
        SpannableStringBuilder str = new SpannableStringBuilder();
        int i = 0;
        for (int x = 0; x < attrObj.size(); x++) {
            str.append(attr.get(x) + " : ");
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.colorPrimaryDark)), i, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // i moves to the value's start so the gray span covers only the value, not the label.
            i = str.length();
            str.append(item.get(attrObj.get(x)));
            str.setSpan(new ForegroundColorSpan(Color.GRAY), i, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (x < attrObj.size() - 1)
                str.append(separator.get(x));
            i = str.length();
        }
        return str;
    }

}
