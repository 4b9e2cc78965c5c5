/*
 * Shows a list of string-keyed property records as rows of two gray address lines and a multi-line
 * label/value summary, and narrows that list by free text. getView reuses row views through
 * ViewHolder and builds the summary with getAttributeString. The Filter saves the first list it
 * sees in orig and, on publish, replaces property with the matching records. getCount, getItem and
 * getView therefore always reflect the last filter result. Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread, so property is only swapped on the UI thread.
 */
package com.belvoria.prophawk.bidLive.bidAdapter;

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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Backs a ListView with maps keyed by field name, such as "House_Address", "auctionAddress", "TS"
 * or "apn".
 */
public class Adapter extends BaseAdapter implements Filterable {
    Context context;
    LayoutInflater inflater;
    /**
     * The records currently shown; the filter replaces this list on every publish, so positions
     * refer to the filtered list.
     */
    List<HashMap<String, String>> property;
    /**
     * The full unfiltered list, stays null until the first filter run captures property; after
     * that every search runs against it rather than the shown list.
     */
    List<HashMap<String, String>> orig;

    public Adapter(Context context, List<HashMap<String, String>> list) {
        this.property = list;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.property.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return this.property.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers that need a record identify it by position through
        // getItem.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // ListView passes a recycled row when it has one; only a fresh row is inflated and has its
        // views looked up, and the holder is kept in the tag so later binds skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.bidllist_sub_view, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.haddress = (TextView) view.findViewById(R.id.houseAddress);
            holder.aAddress = (TextView) view.findViewById(R.id.bidAddress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // items and description are parallel by index: items gives the map key and description the
        // label shown. seperator follows each pair except the last, so eight entries serve nine
        // pairs, and the first pair is followed by a blank line.
        List<String> items = Arrays.asList("apn", "Auctioneer_Name", "trustee", "OwnerName", "TS", "OB", "MB","rentalbid", "status");
        List<String> description = Arrays.asList("FLS", "Auctioneer", "Trustee", "Owner Name", "TS", "Sales Price", "Max Bid","Rental Bid", "Status");
        List<String> seperator = Arrays.asList("\n\n", "\n", "\n", "\n", "\n", "\n", "\n", "\n");

        HashMap<String, String> hashMap = this.property.get(i);
        holder.haddress.setText(hashMap.get("House_Address"));
        holder.aAddress.setText(hashMap.get("auctionAddress"));
        holder.aAddress.setTextColor(Color.GRAY);
        holder.haddress.setTextColor(Color.GRAY);
        holder.title.setText(getAttributeString(hashMap, items, description, seperator));

        return view;
    }

    static class ViewHolder {
        TextView title;
        TextView haddress;
        TextView aAddress;
    }

    /**
     * Builds one styled line per label/value pair, with the label and " : " in the primary dark
     * color and the value in gray; lastPosition marks where the next span starts. Example: with
     * apn "123", the first pass appends "FLS : " over 0..6 in dark, "123" over 6..9 in gray, then
     * "\n\n", leaving lastPosition at 11.
     */
    SpannableStringBuilder getAttributeString(HashMap<String, String> hashMap, List<String> items, List<String> description, List<String> seperator) {
        int lastPosition = 0;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int index = 0; index < items.size(); index++) {
            ssb.append(description.get(index) + " : ");
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), lastPosition, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lastPosition = ssb.length();
            // A missing key keeps the label and leaves the value empty, so the gray span covers
            // zero characters.
            if (hashMap.get(items.get(index)) != null)
                ssb.append(hashMap.get(items.get(index)));
            ssb.setSpan(new ForegroundColorSpan(Color.GRAY), lastPosition, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // No separator goes after the last pair, so the text has no trailing line break.
            if (index < items.size() - 1) {
                ssb.append(seperator.get(index));
            }
            lastPosition = ssb.length();
        }
        return ssb;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // results.values is null when performFiltering got a null constraint; the
                // empty-list fallback keeps getCount from reading a null list.
                property = (ArrayList<HashMap<String, String>>) results.values; // has
                // the
                // filtered
                // values
                if (property == null) {

                    property = new ArrayList<>();
                }
                notifyDataSetChanged(); // notifies the data with new filtered
                // values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results
                // of a filtering
                // operation in values
                ArrayList<HashMap<String, String>> filteredArrayNames = new ArrayList<>();

                // Captured only once: property is later replaced by filtered lists, so this first
                // run is the only point where the unfiltered data is reachable.
                if (orig == null) {

                    orig = property;
                }
                // A null constraint returns results without values, and publishResults then shows
                // an empty list.
                if (constraint == null) {

                    return results;
                }
                // An empty string constraint restores the full saved list, which is how closing
                // the search view resets the rows.
                if (constraint.equals("")) {

                    results.values = orig;
                    return results;
                }
                // Case-insensitive substring match over fixed fields in order; the first matching
                // field adds the record and continue stops it from being added twice. Example:
                // "oak" matches a House_Address of "12 Oak St".
                if (orig != null && orig.size() > 0) {

                    String searchText = constraint.toString().toLowerCase();
                    for (HashMap<String, String> hashMap : orig) {

                        if (hashMap.get("Auctioneer_Name")!=null&&hashMap.get("Auctioneer_Name").toLowerCase().contains(searchText)) {

                            filteredArrayNames.add(hashMap);
                            continue;
                        }
                        if (hashMap.get("House_Address")!=null&&hashMap.get("House_Address").toLowerCase().contains(searchText)) {

                            filteredArrayNames.add(hashMap);
                            continue;
                        }
                        if (hashMap.get("trustee")!=null&&hashMap.get("trustee").toLowerCase().contains(searchText)) {

                            filteredArrayNames.add(hashMap);
                            continue;
                        }

                        if(hashMap.get("TS")!=null&&hashMap.get("TS").toLowerCase().contains(searchText)){

                            filteredArrayNames.add(hashMap);
                            continue;
                        }
                        if(hashMap.get("apn")!=null&&hashMap.get("apn").toLowerCase().contains(searchText)){

                            filteredArrayNames.add(hashMap);
                            continue;
                        }
                        if(hashMap.get("OwnerName")!=null&&hashMap.get("OwnerName").toLowerCase().contains(searchText)){

                            filteredArrayNames.add(hashMap);
                            continue;
                        }

                    }
                }

                // Empty when nothing matched or orig has no records, so the list shows no rows.
                results.values = filteredArrayNames;

                return results;
            }
        };
        return filter;
    }
}
