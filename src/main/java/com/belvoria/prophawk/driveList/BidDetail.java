/*
 * Shows the actions for one bid as a grid of five tiles, with an optional summary view of the bid
 * placed above the grid. newInstance stores the bid id and summary view, and the caller then sets
 * the public info map. onButtonClickListner reads that map to add the auction's table name and
 * type to each request. The first two tiles post a status update through saveInfo and show the
 * server's message, the next two push a picture or drive-report fragment for the same bid, and the
 * last opens a PDF.
 */
package com.belvoria.prophawk.driveList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.PictureApp.PictureApp;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ExpandableHeightGridView;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *  Bid Detail Page.
 */

public class BidDetail extends Fragment implements GridAdapter.CustomButtonListener{
    /**
     * Cached so that onCreateView inflates and wires the grid only once; returning to this
     * fragment reuses the same hierarchy and adapter.
     */
    View view;
    View sView;
    ExpandableHeightGridView gridView;
    String bid_id;

    /**
     * The grid shows the tiles in this order, and onButtonClickListner matches the clicked
     * position's text rather than its index, so renaming an entry here also changes which branch
     * handles it.
     */
    String[] values = {
            "Skipped", "Complete", "Picture App","Drive Report","Roddy Profile Sheet"
    };

    /**
     * The id and header view are kept in plain fields, not in an arguments Bundle, and info is set
     * by the caller after this returns.
     */
    public static BidDetail newInstance(String bid_id , View sView)
    {
        BidDetail detail = new BidDetail();
        detail.sView = sView;
        detail.bid_id = bid_id;
        return  detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bid_detail, container, false);
            LinearLayout ll = (LinearLayout)view.findViewById(R.id.container);
            gridView = (ExpandableHeightGridView) view.findViewById(R.id.gridView);
            gridView.setExpanded(true);
            // sView is a row view built by the list page or the map's info window and shown as a
            // header; with null, only the grid is shown.
            if (sView != null)
                ll.addView(sView);

            GridAdapter adapter = new GridAdapter(getActivity(), values);
            adapter.setCustomButtonListner(this);
            gridView.setAdapter(adapter);
            gridView.setVerticalScrollBarEnabled(false);


        }

        return view;
    }

    public  HashMap<String, String> info;
    @Override
    public void onButtonClickListner(int position, View view, ImageView tv) {
        RequestParams params = new RequestParams();

        // With info null, skip and complete send only purpose and ID, and the last tile does
        // nothing because its branch also requires info.
        if (info != null){
            params.put("Table_Name", info.get("Table_Name"));
            params.put("auction_type", info.get("ID"));
        }

        // Example: tapping position 1 reads values[1] as "Complete", so the request carries
        // purpose=complete and ID=bid_id.
        if (values[position].equals("Skipped")){
            params.put("purpose","skip");
            params.put("ID",bid_id);
            saveInfo(params);
        }else if (values[position].equals("Complete")){
            params.put("purpose","complete");
            params.put("ID",bid_id);
            saveInfo(params);
        }else if (values[position].equals("Picture App")){
            PictureApp  app = PictureApp.newInstance(bid_id,"Bid","savePictureAuctionAPI");
            // The new fragment gets the same map reference, not a copy.
            app.info = info;
            ((HomeActivity)getActivity()).addFragment(app,false);
        }else if (values[position].equals("Drive Report")){
            DriveReport report = DriveReport.newInstance(bid_id,"Bid");
            report.info = info;
            ((HomeActivity)getActivity()).addFragment(report,false);
        }else if (values[position].equals("Roddy Profile Sheet") && info != null)
            AMA.openPDFUrl(getActivity(),info.get("Table_Name"),bid_id);

    }


    // Save the information and sent it to api method.
    void saveInfo(RequestParams params){
        // The spinner is shown before the post and hidden in both callbacks, so either outcome
        // dismisses it.
        ProgressBar.showProgress(getActivity());
        API.post("auctionUpdate", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();

                // The server's msg is shown whatever the status flag says, unlike the list loads,
                // which branch on status.
                JSONObject json = AMA.getJson(new String(responseBody));
                AMA.showAlert(getActivity(),json.optString("msg"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }
}
