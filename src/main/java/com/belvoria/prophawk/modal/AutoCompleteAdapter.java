/*
 * Supplies place suggestions to an auto-complete field by posting the typed text to the server and
 * turning the JSON reply into Place items. Android calls the Filter's performFiltering on a worker
 * thread, which runs the blocking autocomplete request. publishResults then runs on the UI thread,
 * swaps in the new list and tells the view to refresh. getCount, getItem and getView all read
 * resultList, so the widget shows whatever the last published filter produced. autocomplete builds
 * the form body through getQuery and returns an empty list when connecting or reading fails.
 */
package com.belvoria.prophawk.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Replaced as a whole in publishResults rather than changed in place, so the UI thread always
     * reads one complete list.
     */
    private ArrayList<Place> resultList = new ArrayList<Place>();
    Context context;

    /**
     * Only the context is kept; getView needs it to get a LayoutInflater.
     */
    public AutoCompleteAdapter(Context context, int resId) {
        this.context=context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Place getItem(int pos) {
        return resultList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses a recycled row when the list passes one, and inflates listitem only when a slot
        // is first filled.
        if(row==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listitem, parent, false);
        }

        ((TextView) row.findViewById(R.id.title_expand)).setText(resultList.get(position).getName());

        return row;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence arg0) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old list and invalidates instead of notifying.
                if (arg0 != null) {
                    // The network call blocks here, which is acceptable only because
                    // performFiltering runs off the UI thread.
                    ArrayList<Place> places = autocomplete((String)arg0);

                    // Assign the data to the FilterResults; the list is swapped on the UI thread in publishResults
                    filterResults.values = places;
                    filterResults.count = places.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null)
                    resultList = (ArrayList<Place>) results.values;
                // A count of 0 signals that the data is no longer valid, rather than merely
                // changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    /**
     * Blocking call that must stay off the UI thread. It posts keyword=input to the
     * searchPropertyMap endpoint, with the user ID as the Authorization header, reads the whole
     * body and then parses it. A malformed URL or any IO failure returns the empty list.
     */
    public static ArrayList<Place> autocomplete(String input) {
        ArrayList<Place> resultList = new ArrayList<Place>();

        HttpURLConnection conn = null;
        final StringBuilder jsonResults = new StringBuilder();
        String key="searchPropertyMap";
        URL url;
        try {
            url = new URL(API.getAbsoluteUrl(key));
            conn = (HttpURLConnection) url.openConnection();
            // A 10 s read timeout and a 15 s connect timeout limit how long one filtering pass can
            // block.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", AMA.User_ID);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("keyword",input));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // For input "Main St" the body written is "keyword=Main+St".
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();

            // Lines are joined without separators; JSON is unaffected because line breaks between
            // tokens are only whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                jsonResults.append(line);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return resultList;
        } catch (IOException e){
            e.printStackTrace();
            return resultList;
        }
        finally {
            // The finally block also runs on the early returns above, so the connection is
            // released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {

            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Entries are built only when "status" is true; a false or missing status gives an
            // empty list. A JSONException keeps whatever was added before it.
            if(jsonObj.optBoolean("status")){
                JSONArray predsJsonArray = jsonObj.optJSONArray("list");

                // Extract the Place descriptions from the results
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    Place place=new Place();
                    place.setName(predsJsonArray.optJSONObject(i).optString("address"));
                    // lat and lng arrive as strings and are parsed, so
                    // {"lat":"40.7","lng":"-74.0"} becomes LatLng(40.7, -74.0).
                    place.setLatLng(new LatLng(Double.parseDouble(predsJsonArray.optJSONObject(i).optString("lat")),Double.parseDouble(predsJsonArray.optJSONObject(i).optString("lng"))));
                    place.setId(predsJsonArray.optJSONObject(i).optString("ID"));
                    resultList.add(place);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultList;
    }


    /**
     * Joins the pairs as name=value separated by "&", URL-encoding both sides in UTF-8; [(a,"x
     * y"),(b,"1&2")] gives "a=x+y&b=1%262", and an empty list gives "".
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
