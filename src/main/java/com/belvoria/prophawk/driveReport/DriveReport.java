/*
 * Fetches a drive report for one bid and shows its description as a grid header above a grid of
 * pictures. newInstance stores the bid id and type. onCreateView inflates the grid and a separate
 * header view, then starts the request. The success callback decodes the list, sets the header
 * text and installs a GridViewAdapter that reports taps back to this fragment. info is public and,
 * when set before the view is created, adds table name and auction type to the request.
 */
package com.belvoria.prophawk.driveReport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.driveReport.adapter.GridViewAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DriveReport extends Fragment implements GridViewAdapter.GridItemSelectListener {
    String bid_id;
    public HashMap<String, String> info;
    ArrayList<HashMap<String, String>> imagelist;
    String type;
    GridViewWithHeaderAndFooter gridView;
    View textParentView;
    TextView textView;
    /**
     * Values are plain fields, not in the argument bundle; the no-argument constructor below
     * leaves them null.
     */
    public static DriveReport newInstance(String bid_id,String type) {
        DriveReport r = new DriveReport();
        r.bid_id = bid_id;
        r.type = type;
        return r;
    }

    public DriveReport() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_drive_report, container, false);
        gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridView);
        // Inflated with no parent because it is attached later as the grid header, once the answer
        // arrives.
        textParentView = inflater.inflate(R.layout.text_view,null);
        textView = (TextView) textParentView.findViewById(R.id.textView);
        // Runs after gridView and textView are assigned, since the success callback writes to
        // both.
        loadDriveReport();
        return rootView;
    }

    void loadDriveReport() {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("id", bid_id);
        // info must be set before onCreateView for these two parameters to go out; its ID entry is
        // sent as auction_type.
        if (info != null) {
            params.put("Table_Name", info.get("Table_Name"));
            params.put("auction_type", info.get("ID"));
        }
        API.get("getDriveReport", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject json = AMA.getJson(new String(bytes));
                // A false status shows the server's msg in an alert instead of filling the grid.
                if (json.optBoolean("status")) {
                    // The list array is decoded by Gson into one string map per picture, using a
                    // TypeToken for the generic type.
                    imagelist = new Gson().fromJson(json.optJSONArray("list").toString(),new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
                    textView.setText(json.optString("desc"));
                    gridView.addHeaderView(textParentView);
                    GridViewAdapter mGridAdapter = new GridViewAdapter(getActivity(), imagelist);
                    // Grid taps come back to onButtonClickListner below with the item's position
                    // and image URL.
                    mGridAdapter.setCustomButtonListner(DriveReport.this);
                    gridView.setAdapter(mGridAdapter);
                } else {
                    AMA.showAlert(getActivity(), json.optString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                AMA.showErrorRequestFailed(bytes,throwable);
            }
        });
    }

    @Override
    public void onButtonClickListner(int position, String imgUrl) {
        // Items without an image URL do nothing; the others open in an image dialog.
        if(imgUrl!=null)
            AMA.imageDialog(getActivity(),imgUrl);
    }
}
