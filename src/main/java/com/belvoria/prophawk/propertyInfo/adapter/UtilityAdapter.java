/*
 * Builds a sectioned list of utility details for one property. Each section is a JSON object with
 * a Title, a subTitle array and an index-matched key array. getView inflates a fresh row for each
 * subtitle and fills its value from the first map in value, using the matching key. A Lock Box No
 * row can also post removelockbox or updatelockbox requests through API.post. On a true status it
 * shows the server message and calls callBack.onClick(true) so the owner can reload. reloadData
 * must supply the sections, values, property id and callback before any rows are drawn.
 */
package com.belvoria.prophawk.propertyInfo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.interfaces.CallBack;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * Starts empty, so the list shows no rows before the first reloadData call.
     */
    JSONArray title = new JSONArray();
    ArrayList<HashMap<String, String>> value;
    CallBack callBack;
    HomeActivity context;
    /**
     * Lock box records are indexed one below the spinner positions; see the update click handler.
     */
    private JSONArray lockBoxArray = new JSONArray();
    private ArrayAdapter<String> spinnerAdapter;
    private ArrayList<String> arraySerialNum = new ArrayList<>();
    private String p_ID = "";

    public UtilityAdapter(HomeActivity context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces all bound state in one step and refreshes. A null lockBoxArray keeps the previous
     * array, and serialNum is copied into a new list, so later changes by the caller do not reach
     * the spinner.
     */
    public void reloadData(JSONArray lockBoxArray, ArrayList<String> serialNum, JSONArray pTitle, ArrayList<HashMap<String, String>> pValue, String p_ID, CallBack callBack) {
        if (lockBoxArray != null)
            this.lockBoxArray = lockBoxArray;
        this.title = pTitle;
        this.value = pValue;
        this.p_ID = p_ID;
        this.callBack = callBack;
        this.arraySerialNum = new ArrayList<>(serialNum);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // reloadData may store a null pTitle, which counts as zero rows.
        if (title == null) return 0;
        return title.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return title.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View container;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sub_utility_view, null);
            holder = new ViewHolder();
            holder.maintitle = (TextView) convertView.findViewById(R.id.maintitle);
            convertView.setTag(holder);
            container = convertView;
        } else {
            holder = (ViewHolder) convertView.getTag();
            container = convertView;
        }

        final JSONObject map = getItem(position);
        holder.maintitle.setText(map.optString("Title").toUpperCase());

        // Shadows the title field: this is the section's subtitle array, read in step with key by
        // index i.
        JSONArray title = map.optJSONArray("subTitle");
        final JSONArray key = map.optJSONArray("key");

        final LinearLayout lay = (LinearLayout) container.findViewById(R.id.container);
        // Subtitle rows left from an earlier bind of this recycled view are removed before the new
        // ones are added.
        lay.removeAllViews();

        for (int i = 0; i < title.length(); i++) {
            // Each subtitle row is inflated fresh, so the lock box widgets start from the layout's
            // own visibility and need no reset in the else cases.
            View view = inflater.inflate(R.layout.sub_multi_column_list, null);

            TextView titleTV = (TextView) view.findViewById(R.id.title);
            final TextView desc = (TextView) view.findViewById(R.id.desc);
            final LinearLayout linearLayoutLockBox = (LinearLayout) view.findViewById(R.id.linear_lock_box);
            MaterialRippleLayout removeLayout = (MaterialRippleLayout) view.findViewById(R.id.ripple_remove);

            // The remove action shows only on the Lock Box No row, and only when its value is not
            // Not Available. The lookup needs value to hold at least one map with that key.
            if (title.optString(i).equalsIgnoreCase("Lock Box No")
                    && !value.get(0).get(key.optString(i)).equals("Not Available")) {
                removeLayout.setVisibility(View.VISIBLE);

                removeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RequestParams params = new RequestParams();
                        params.add("property_id", p_ID);
                        // desc is read when the button is tapped; it is filled with the bound
                        // value further down, before the user can tap.
                        params.add("existing_lockbox", desc.getText().toString());
                        API.post("removelockbox", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                String response = new String(bytes);
                                JSONObject json = AMA.getJson(response);
                                if (json.optBoolean("status")) {
                                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                                    callBack.onClick(true);                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                            }
                        });

                    }
                });
            }else {
                removeLayout.setVisibility(View.GONE);
            }


            MaterialRippleLayout loginLayout = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            // The lock box picker needs more than one serial entry, because the first entry is not
            // a lock box; with one entry or none the picker stays hidden.
            if (title.optString(i).equalsIgnoreCase("Lock Box No") && arraySerialNum.size() > 1) {
                final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_serial_num);
                final TextView textView = (TextView) view.findViewById(R.id.save_lock_box_btn);

                // The shared field is replaced on each lock box row, so it refers only to the
                // adapter of the last such row drawn.
                spinnerAdapter = new ArrayAdapter<String>
                        (context, android.R.layout.simple_spinner_item, arraySerialNum);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);

                linearLayoutLockBox.setVisibility(View.VISIBLE);
                Log.e("value", value.get(0).get(key.optString(i)));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        context.hidekeyboard(v);

                        // Spinner entry 0 counts as no choice and brings up the dialog. Entry n
                        // maps to lockBoxArray index n-1, so picking entry 2 sends the serial
                        // fields of lockBoxArray index 1.
                        if (spinner.getSelectedItemPosition() != 0) {

                            // the first spinner entry has no matching lock box
                            int position = spinner.getSelectedItemPosition() - 1;

                            RequestParams params = new RequestParams();

                            try {
                                params.add("serialnum", lockBoxArray.getJSONObject(position).getString("serialnum"));
                                params.add("property_id", p_ID);
                                params.add("rently_tracker_lockboxserial",
                                        lockBoxArray.getJSONObject(position).getString("rently_tracker_lockboxserial"));
                                // A shown value of Not Available means no lock box is attached, so
                                // an empty existing_lockbox is sent instead of that text.
                                if (desc.getText().toString().equalsIgnoreCase("Not Available"))
                                    params.add("existing_lockbox", "");
                                else
                                    params.add("existing_lockbox", desc.getText().toString());
                            } catch (JSONException e) {
                                // If a field is missing from the lock box record, the exception is
                                // printed and the request still goes out with the parameters added
                                // before it.
                                e.printStackTrace();
                            }

                            Log.e("lockBoxParams", params.toString());

                            API.post("updatelockbox", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {

                                    String response = new String(bytes);

                                    JSONObject json = AMA.getJson(response);

                                    // Only a true status gets a response; a false status or a
                                    // failed request leaves the row as it is.
                                    if (json.optBoolean("status")) {
                                        try {
                                            Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                                            callBack.onClick(true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                }
                            });


                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("AMA");
                            builder.setMessage("Please fill all fields!");
                            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                        }

                    }
                });
            }


            titleTV.setText(title.optString(i));
            // The value comes from the first map in value, looked up by the subtitle's matching
            // key entry.
            desc.setText(value.get(0).get(key.optString(i)));

            lay.addView(view);
        }

        return container;
    }

    static class ViewHolder {
        TextView title, desc, maintitle;
        MaterialRippleLayout rippleLayout;
    }

}
