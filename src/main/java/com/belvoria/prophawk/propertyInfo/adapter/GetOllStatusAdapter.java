/*
 * Lists property statuses from the properties array of the given JSON, one row per status with its
 * name and a horizontal list. Tapping a row's header toggles that list. If it is visible it is
 * hidden; otherwise the homepage endpoint is asked for that Status_ID and the saved user's
 * companies_list, and the reply fills a RecyclerViewAdapter. The progress bar held by Search is
 * shown while the request runs and hidden in every callback path.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.propertyInfo.Search;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOllStatusAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * object holds the latest homepage reply and is shared by all rows; the error alert reads it.
     */
    private JSONObject jsonObject, object;
   private JSONArray jsonArray;



    public GetOllStatusAdapter(Context context, JSONObject object) {
        this.context = context;
        this.jsonObject = object;
        inflater = LayoutInflater.from(this.context);
    }
    @Override
    public int getCount() {
        // A missing properties array prints the stack trace and gives a count of 0; jsonArray is
        // reassigned on every call.
        int length = 0;
        try {
            jsonArray = jsonObject.getJSONArray("properties");
            length =  jsonArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return null and 0; rows read their data from jsonObject by
        // position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new row is inflated on every call, so each row gets its own holder and a click
        // listener bound to this position.
        view = inflater.inflate(R.layout.get_oll_status_item, null);
        final ViewHolder holder = new ViewHolder();

        holder.statusName = (TextView)view.findViewById(R.id.status_name);
        holder.recyclerView = (RecyclerView) view.findViewById(R.id.rec_view);
        holder.btnStatus = (RelativeLayout)view.findViewById(R.id.btn_status);
        // Stays empty if the entry has no Status_ID, and the request is then sent with an empty
        // Status_ID.
        String statusId = "";
        try {
          statusId =  jsonObject.getJSONArray("properties").getJSONObject(position).getString("Status_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        final String finalStatusId = statusId;


        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(linearLayoutManager);

        try {
            holder.statusName.setText(jsonObject.getJSONArray("properties").getJSONObject(position).getString("Status_Name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible list is only hidden, with no request; showing it again always fetches
                // fresh data.
                if (holder.recyclerView.getVisibility() == View.VISIBLE){
                    holder.recyclerView.setVisibility(View.GONE);
                }else{
                    Search.progressBar.setVisibility(View.VISIBLE);
                    // companies_list from the stored userInfo JSON is sent as company_id, or an
                    // empty string if that key is absent.
                    JSONObject userInfo = AMA.getJson(AMA.LoadStringPreferences("userInfo", context));
                    String id = "";
                    try {
                        id = userInfo.getString("companies_list");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestParams params = new RequestParams();
                    params.put("company_id", id);
                    params.put("Status_ID", finalStatusId);

                    API.post("homepage", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                object = AMA.getJson(new String(responseBody));
                                Log.e("jsonnn", object.toString());
                                // Any exception here, such as a reply without properties, hides
                                // the progress bar and shows an alert. The alert carries the
                                // reply's msg, or asks to try again when no reply was parsed.
                                RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, object.getJSONArray("properties"));
                                holder.recyclerView.setAdapter(adapter);
                                holder.recyclerView.setVisibility(View.VISIBLE);
                                Search.progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Search.progressBar.setVisibility(View.GONE);
                                AMA.showAlert(context, object == null ? "Please try again" : object.optString("msg"));
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // On failure the list stays hidden and only the progress bar is
                            // cleared.
                            System.out.println("Error is: " + error.toString());
                            Search.progressBar.setVisibility(View.GONE);
                        }
                    });
                }

            }
        });


        return view;
    }
    /**
     * Created fresh for each row in getView rather than stored with setTag.
     */
    public static class ViewHolder {
        TextView  statusName;
        RecyclerView recyclerView;
        RelativeLayout btnStatus;
    }

}
