/*
 * Backs a list of auction properties, each a string map, by inflating one row per entry with two
 * addresses, a street view image, a favorite heart and two colored attribute blocks. getView
 * reuses rows through ViewHolder and builds each block with getAttributeString from parallel key
 * and title lists. Tapping the heart flips the map's "favorite" value and posts add or remove to
 * the server. getFilter narrows the list by a search string: the first filtering pass saves the
 * full list in orig, later passes search orig, and publishResults swaps property for the matches
 * and redraws. Rows and filter share property, so after a filter a position refers to the filtered
 * list.
 */
package com.belvoria.prophawk.rowdy_bid_live.bidAdapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Adapter extends BaseAdapter implements Filterable{
    /**
     * Rows currently shown; publishResults replaces this list after each filter, so it may hold
     * only part of orig.
     */
    public List<HashMap<String, String>> property;
    LayoutInflater inflater;
    Context context;
    /**
     * Full unfiltered list, taken from property on the first performFiltering call and searched on
     * later calls; null until then.
     */
    public List<HashMap<String, String>> orig;
    public Adapter(Context context, List<HashMap<String, String>> property){
        this.property = property;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        final ViewHolder holder;
        // A null view means there is nothing to recycle, so a row is inflated and its child views
        // are cached in a ViewHolder tag; otherwise the tag from an earlier inflate is reused and
        // no findViewById calls are needed.
        if (view == null) {
            view = inflater.inflate(R.layout.fls_bidllist_sub_view, null);
            holder = new ViewHolder();

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.title1 = (TextView) view.findViewById(R.id.title1);
            holder.haddress = (TextView) view.findViewById(R.id.houseAddress);
            holder.aAddress = (TextView) view.findViewById(R.id.bidAddress);
            holder.favorite = (ImageView) view.findViewById(R.id.favorite);
            holder.streetView = (ImageView) view.findViewById(R.id.imageView);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final List<String> keys = Arrays.asList("bed", "apn", "trustee", "OwnerName", "TS"); //key's to be extracted

        final List<String> keys1 = Arrays.asList("bath", "OB", "MB", "rentalbid", "status"); //key's to be extracted

        // getAttributeString loops over the key list's size and reads the title list at the same
        // index, so each title list must be at least as long as its key list.
        final List<String> title = Arrays.asList("Bed", "FLS", "Trustee", "Owner Name", "TS"); // titles shown for each key, same order as keys

        final List<String> title1 = Arrays.asList("Bath", "Sales Price", "Max Bid", "Rental Bid", "Status"); // titles shown for each key, same order as keys1

        // Four entries are enough for five keys because getAttributeString reads a separator only
        // for indexes 0 to size minus 2.
        final List<String> brackets = Arrays.asList("\n", "\n", "\n", "\n");  // separators appended after every value except the last one

        final HashMap<String, String> m = property.get(position);

        holder.haddress.setText(m.get("House_Address"));
        holder.aAddress.setText(m.get("auctionAddress"));

        // The empty heart is set first because a recycled row may still show the filled heart of
        // another property.
        holder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart));

        if (m.get("favorite") != null && m.get("favorite").equals("1")){
            holder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_fill));
        }

        String sView = m.get("street_view");
        // Picasso shows the placeholder in the image view until the street view URL has loaded.
        Picasso.get().load(sView).placeholder(R.drawable.streetview_pl).into(holder.streetView);

        // The click flips the stored flag: "1" becomes "0" with task remove, and anything else
        // becomes "1" with task add. The icon and the map change at once, before the server
        // answers, and the map is read from property at click time.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_fill));
                HashMap<String, String> property_obj = property.get(position);
                String status = "1";

                if (property_obj.get("favorite") != null && property_obj.get("favorite").equals("1")){
                    holder.favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart));
                    status = "0";
                }

                // Writing into the row's map keeps the heart correct when the row is redrawn,
                // since getView reads this value.
                property_obj.put("favorite", status);
                RequestParams params = new RequestParams();

                String task = "add";
                if (status.equals("0")){
                    task = "remove";
                }

                params.put("type", task);
                params.put("id", property_obj.get("id"));

                // Posts type and id to favoritefls; on success the reply body is only printed, and
                // nothing in the failure path changes the local flag back.
                API.post("favoritefls", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        ProgressBar.hideProgress();
                        try {
                            System.out.println(new String(bytes));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
        });

        holder.title.setText(getAttributeString(m, keys, title, brackets)); //SpannableStringBuilder

        holder.title1.setText(getAttributeString(m, keys1, title1, brackets)); //SpannableStringBuilder

        return view;
    }

    static class ViewHolder {
        ImageView streetView;
        ImageView favorite;
        TextView title;
        TextView title1;
        TextView haddress;
        TextView aAddress;
    }

    /**
     * Builds one "Title : value" entry per key, with the title and colon in colorPrimaryDark and
     * the value in gray, joined by the separators. Example with keys bed, bath and bed = "3": "Bed
     * : " spans 0 to 6 in the title color, "3" spans 6 to 7 in gray, "\n" makes the length 8, and
     * the next title span starts at 8.
     */
    SpannableStringBuilder getAttributeString(HashMap<String, String> values, List<String> mKeyAttributes, List<String> mTitleAttributes, List<String> mBracketsAttribues){

        SpannableStringBuilder tList = new SpannableStringBuilder();

        // start marks where the current entry's title begins, so each title span covers only its
        // own title and not earlier values.
        int start = 0;
        for (int i=0; i < mKeyAttributes.size(); i++){
            tList.append(mTitleAttributes.get(i) + " : ");

            //SPAN TITLE
            tList.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), start, tList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // extends the start to pointer where values need to be insetrted

            int pos = tList.length(); // start pointer for where value is to be appended

            // A missing key appends no value text, so the entry shows only its title.
            if (values.get(mKeyAttributes.get(i)) != null)
                tList.append(values.get(mKeyAttributes.get(i))); // text to be appended in given color
            tList.setSpan(new ForegroundColorSpan(Color.GRAY), pos, tList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // text at end of each value
            if ( i < mKeyAttributes.size() - 1)
                tList.append(mBracketsAttribues.get(i));

            start = tList.length();
        }

        return tList;

    }



    @Override
    public Filter getFilter()
    {
        return new Filter()
        {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // results.values is null when the constraint was null, which resets the list to
                // empty; otherwise it is orig or the new match list.
                property=(ArrayList<HashMap<String, String>>)results.values;

                if (property==null)
                    property=new ArrayList<HashMap<String, String>>();
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results=new FilterResults();
                ArrayList<HashMap<String, String>> FilteredArrList =new ArrayList<HashMap<String, String>>();

                // orig is set only while it is null, so later searches run over this saved list
                // rather than over the last result.
                if (orig==null)
                    orig=property;

                if (constraint != null)
                {
                    // An empty search returns the full list without scanning it.
                    if (constraint.equals(""))
                    {
                        results.values=orig;
                        return results;
                    }
                    if (orig != null && orig.size() > 0)
                    {
                        // Lowercasing both the constraint and each field makes the substring match
                        // case-insensitive.
                        constraint=constraint.toString().toLowerCase();
                        for (int z=0;z<orig.size();z++)
                        {
                            String auctioneer="";
                            String trustee="";

                            String ts="";
                            String apn="";

                            String ownerName="";
                            String houseadd="";

                            // Fields are checked in the order Auctioneer_Name, House_Address,
                            // trustee, TS, apn, OwnerName. The first field that contains the text
                            // adds the row, and continue skips the rest, so a row is added at most
                            // once. A missing field stays "" and cannot match here, because empty
                            // constraints returned earlier.
                            if (orig.get(z).get("Auctioneer_Name") != null) {
                                auctioneer = orig.get(z).get("Auctioneer_Name").toLowerCase();
                            }

                            if (auctioneer.contains(constraint))
                            {
                                FilteredArrList.add(orig.get(z));
                                continue;
                            }

                            if (orig.get(z).get("House_Address") != null) {
                                houseadd = orig.get(z).get("House_Address").toLowerCase();
                            }

                            if (houseadd.contains(constraint))
                            {
                                FilteredArrList.add(orig.get(z));
                                continue;
                            }

                            if (orig.get(z).get("trustee") != null) {
                                trustee = orig.get(z).get("trustee").toLowerCase();
                            }

                            if (trustee.contains(constraint))
                            {
                                FilteredArrList.add(orig.get(z));
                                continue;
                            }

                            if (orig.get(z).get("TS") != null) {
                                ts = orig.get(z).get("TS").toLowerCase();
                            }

                            if (ts.contains(constraint))
                            {
                                FilteredArrList.add(orig.get(z));
                                continue;
                            }

                            if (orig.get(z).get("apn") != null) {
                                apn = orig.get(z).get("apn").toLowerCase();
                            }

                            if (apn.contains(constraint))
                            {
                                FilteredArrList.add(orig.get(z));
                                continue;
                            }

                            if(orig.get(z).get("OwnerName") != null){
                                ownerName=orig.get(z).get("OwnerName").toLowerCase();
                            }

                            if(ownerName.contains(constraint)){
                                FilteredArrList.add(orig.get(z));
                            }
                        }
                    }
                    // set the Filtered result to return
                    results.values=FilteredArrList;
                }
                return results;
            }
        };
    }

}
