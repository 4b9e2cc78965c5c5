/*
 * Shows a property's utilities list. loadInfo fetches the titles and row values from the endpoint
 * named in the arguments, then loadLockboxes fetches the lockboxes assigned to the user. Both
 * results reach the UtilityAdapter in one reloadData call. The serial-number list starts with a
 * "..." entry, and each lockbox serial is appended after it. The adapter is handed a CallBack;
 * when that reports true, the list is reset to the single entry and both requests run again.
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.interfaces.CallBack;
import com.belvoria.prophawk.propertyInfo.adapter.UtilityAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyUtility extends Fragment {
    UtilityAdapter adapter;
    View view;
    ListView listView;
    /**
     * url is an endpoint name such as "getPropertyUtilityInfo", requested as url/p_id.
     */
    String url, headtitle, p_id;
    CallBack callBack;
    JSONArray titles;
    /**
     * One map per row, parsed by Gson from the response's "values" array.
     */
    ArrayList<HashMap<String, String>> value;

    /**
     * Index 0 holds the "..." entry added in onCreateView and after each reset.
     */
    private ArrayList<String> arraySerialNum = new ArrayList<>();


    public PropertyUtility() {

    }

    public static PropertyUtility newInstance(String p_id, String headTitle, String url) {
        PropertyUtility fragment = new PropertyUtility();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("headtitle", headTitle);
        args.putString("p_id", p_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read and the view built only once. Later calls reuse the cached view and
        // list without reloading.
        if (view == null) {
            url = getArguments().getString("url");
            headtitle = getArguments().getString("headtitle");
            p_id = getArguments().getString("p_id");
            view = inflater.inflate(R.layout.fragment_status_info, container, false);
            listView = view.findViewById(R.id.listview);
            ((HomeActivity) getActivity()).setMysTitle(headtitle);
            arraySerialNum.add("...");
            adapter = new UtilityAdapter(((HomeActivity) getActivity()));
            listView.setAdapter(adapter);
            loadInfo();
        }
        ((HomeActivity) getActivity()).setMysTitle(headtitle);
        // Recreated on every onCreateView; the adapter holds whichever instance reloadData last
        // passed it. The list is replaced rather than added to, so a reload does not append the
        // same serials twice.
        callBack = new CallBack() {
            @Override
            public void onClick(boolean b) {
                if (b) {
                    arraySerialNum = new ArrayList<>();
                    arraySerialNum.add("...");
                    loadInfo();
                }
            }
        };
        return view;
    }

    void loadInfo() {
        ProgressBar.showProgress(getActivity());
        API.get(this.url + "/" + p_id, null, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                try {
                    JSONObject object = AMA.getJson(new String(responseBody));
                    // When "status" is false, nothing is loaded and the list keeps its old
                    // contents. Any parse exception is only printed.
                    if (object.optBoolean("status")) {
                        titles = object.optJSONArray("titles");
                        String jsonArray = object.optJSONArray("values").toString();
                        Gson gson = new Gson();
                        value = gson.fromJson(jsonArray, new TypeToken<ArrayList<HashMap<String,
                                String>>>() {
                        }.getType());

                        // Chained here so titles and value are set before the adapter receives
                        // them.
                        loadLockboxes();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    void loadLockboxes() {
            // This request leaves the progress indicator alone, since loadInfo's success handler
            // has already hidden it.
            API.get("lockboxassignedtouser", null, AMA.User_ID, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject object = AMA.getJson(new String(responseBody));
                    JSONArray jsonLockbox = null;

                    // For example, two lockboxes with serials "A1" and "B2" give ["...", "A1",
                    // "B2"]. If a lockbox lacks "serialnum", the serials read before it are kept.
                    if (object.optBoolean("status")) {
                        try {
                            jsonLockbox = object.getJSONArray("lockboxes");
                            for (int i = 0; i < jsonLockbox.length(); i++) {
                                JSONObject lockbox = jsonLockbox.getJSONObject(i);
                                arraySerialNum.add(lockbox.getString("serialnum"));
                            }
                            Log.e("lockboxes", jsonLockbox.toString());
                            Log.e("serialnum", arraySerialNum.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs even when status is false, in which case the lockbox array passed is
                    // null.
                    adapter.reloadData(jsonLockbox, arraySerialNum,titles,value,p_id,callBack);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    AMA.showErrorRequestFailed(responseBody, error);
                    // On failure the adapter still gets the utility rows, with no lockbox array
                    // and only the serials already in the list.
                    adapter.reloadData(null, arraySerialNum,titles,value,p_id,callBack);
                }
            });
    }

}
