/*
 * Shows one auction's detail page: the summary view passed to newInstance, placed above a grid of
 * action buttons. onCreateView picks the button labels once: three for admins, six when the
 * property's Show_Stripe_Checkout is "Yes", and otherwise the default five. onButtonClickListner
 * dispatches on the clicked label. Skipped and Complete post an update through saveInfo, while the
 * other labels open the picture, drive report or drive order pages, or a PDF. isAdmin must be set
 * before the view is created, because the label set is fixed at that point.
 */
package com.belvoria.prophawk.rowdy_drive_list;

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
import com.belvoria.prophawk.driveReport.FlsDriveReport;
import com.belvoria.prophawk.driveReport.OrderPics;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class BidDetail extends Fragment implements GridAdapter.CustomButtonListener {
    ExpandableHeightGridView gridView;
    View view;
    View sView;
    String bid_id;
    public boolean isAdmin = false;
    HashMap<String, String> info = new HashMap<>();
    /**
     * Default labels. The clicked grid position indexes this array, so it must be the same array
     * the grid adapter received.
     */
    String [] values = {"Skipped", "Complete", "Picture App", "Drive Report", "Roddy Profile Sheet"};
    JSONObject stripeDetails;
    HashMap<String, String> propertyDetails;

    /**
     * These fields are not kept in the fragment's arguments bundle. propertyDetails must be
     * non-null for non-admins, and stripeDetails must be non-null for Order Drive.
     */
    public static BidDetail newInstance(String bid_id, View sView, JSONObject stripeDetails, HashMap<String, String> propertyDetails){
        BidDetail fragment = new BidDetail();
        fragment.sView = sView;
        fragment.bid_id = bid_id;
        fragment.stripeDetails = stripeDetails;
        fragment.propertyDetails = propertyDetails;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and returned again when the fragment comes back, so the labels
        // chosen here stay fixed for this instance.
        if (view == null){
            if (isAdmin){
                values = new String [] {"Complete", "Picture App", "Drive Report"};
            } else if (propertyDetails.get("Show_Stripe_Checkout") != null && propertyDetails.get("Show_Stripe_Checkout").equals("Yes")){
                values = new String [] {"Skipped", "Complete", "Picture App", "Drive Report", "Roddy Profile Sheet", "Order Drive"};
            }
            view = inflater.inflate(R.layout.fragment_bid_detail, container, false);
            LinearLayout ll = (LinearLayout)view.findViewById(R.id.container);
            gridView = (ExpandableHeightGridView)view.findViewById(R.id.gridView);
            gridView.setExpanded(true);
            // sView is added to the container above the grid. A View can have only one parent, so
            // each instance needs its own sView.
            if (sView != null){
                ll.addView(sView);
            }

            GridAdapter adapter = new GridAdapter(getActivity(), values);
            adapter.setCustomButtonListner(this);
            gridView.setAdapter(adapter);
            gridView.setVerticalScrollBarEnabled(false);
        }
        return view;
    }

    @Override
    public void onButtonClickListner(int position, View v, ImageView imageView) {
        RequestParams params = new RequestParams();
        // When the page is opened from the map view, info is that property's own map, so this put
        // also adds Table_Name to it; the picture and drive report pages receive info.
        info.put("Table_Name", "fls_auctions");
        params.put("Table_Name", "fls_auctions");

        // Labels are compared as text, so renaming a label in values needs the same change in
        // these comparisons.
        if (values[position].equals("Skipped")){
            params.put("purpose", "skip");
            params.put("ID", bid_id);
            saveInfo(params);
        } else if (values[position].equals("Complete")){
            params.put("purpose", "complete");
            params.put("ID", bid_id);
            saveInfo(params);
        } else if (values[position].equals("Picture App")){
            PictureApp fragment = PictureApp.newInstance(bid_id, "Bid", "savePictureAuctionAPI");
            fragment.info = info;
            ((HomeActivity)getActivity()).addFragment(fragment, false);
        } else if (values[position].equals("Drive Report")){
            // Admins get DriveReport and others get FlsDriveReport; both receive the same bid id,
            // type "Bid" and info.
            if (isAdmin){
                DriveReport dr = DriveReport.newInstance(bid_id, "Bid");
                dr.info = info;
                ((HomeActivity) getActivity()).addFragment(dr, false);
            } else {
                FlsDriveReport dr = FlsDriveReport.newInstance(bid_id, "Bid");
                dr.info = info;
                ((HomeActivity) getActivity()).addFragment(dr, false);
            }
        } else if (values[position].equals("Roddy Profile Sheet")){
            AMA.openPDFUrl(getActivity(), "fls_auctions", bid_id);
        } else if (values[position].equals("Order Drive")){
            // optString returns an empty string for a missing field, so a missing customer id or
            // card number reaches OrderPics as an empty string.
            String StripeKey = propertyDetails.get("Stripe_key");
            String stripe_customer_id = stripeDetails.optString("stripe_customer_id");
            String card_number  = stripeDetails.optString("card_number");
            OrderPics pics = OrderPics.newInstance(bid_id, StripeKey, stripe_customer_id, card_number);
            ((HomeActivity)getActivity()).addFragment(pics, false);
        }
    }

    /**
     * Shows the progress dialog, posts params to auctionUpdate, and hides the dialog on either
     * outcome. On success it shows the reply's msg, which is empty text when msg is absent.
     */
    void saveInfo(RequestParams params){
        ProgressBar.showProgress(getActivity());
        API.post("auctionUpdate", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                JSONObject job = AMA.getJson(new String(bytes));

                AMA.showAlert(getActivity(), job.optString("msg"));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(bytes, throwable);
            }
        });
    }
}
