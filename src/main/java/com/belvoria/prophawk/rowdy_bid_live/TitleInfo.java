/*
 * Shows title notes for one property on a card colored from the server response and, when that
 * response asks for it, offers a dialog to order title info that opens OrderPics with payment
 * values from the same response. The property id arrives through newInstance's argument bundle and
 * is read in onCreate. loadInfo then sends it once, when the view is first inflated, and hands the
 * reply to updateUI.
 */
package com.belvoria.prophawk.rowdy_bid_live;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.driveReport.OrderPics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class TitleInfo extends Fragment {
    /**
     * Argument key under which newInstance stores the property id.
     */
    private static final String propert_id_key = "param1";
    private String propertyID;
    private View view;
    private TextView textView;
    private CardView cardView;

    public TitleInfo() {
        // Required empty public constructor
    }

    public static TitleInfo newInstance(String id) {
        TitleInfo fragment = new TitleInfo();
        Bundle args = new Bundle();
        args.putString(propert_id_key, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            propertyID = getArguments().getString(propert_id_key);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((HomeActivity) getActivity()).setMysTitle("Title Info");

        // The view is kept, so returning to this screen reuses it without fetching again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_title_info, container, false);
            textView = (TextView) view.findViewById(R.id.text);
            cardView = (CardView) view.findViewById(R.id.card);
            loadInfo();
        }
        return view;
    }

    private void loadInfo() {
        RequestParams params = new RequestParams();
        params.put("id", propertyID);
        // The progress dialog is hidden in both the success and the failure callback.
        ProgressBar.showProgress(getActivity());
        API.post("getTitleInfo", params, AMA.User_ID, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ProgressBar.hideProgress();
                // The whole reply goes to updateUI without checking a status field.
                JSONObject object = AMA.getJson(new String(response));

                updateUI(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable t) {
                ProgressBar.hideProgress();
            }
        });
    }

    private void updateUI(JSONObject obj) {
        // Notes and color are applied only when the notes are non-empty. title_color must be in a
        // format Color.parseColor accepts, such as #RRGGBB, or parseColor throws
        // IllegalArgumentException.
        if (!obj.optString("title_color_notes").isEmpty()) {
            textView.setText(obj.optString("title_color_notes"));
            cardView.setCardBackgroundColor(Color.parseColor(obj.optString("title_color")));
        }

        // The order dialog appears only when the value is exactly "Yes".
        if (obj.optString("Show_Stripe_Checkout").equals("Yes")) {
            showAlert(obj);
        }

    }

    private void showAlert(JSONObject obj) {
        // The answer came after the user left this screen
        if (getActivity() == null) return;

        // The values are held in final locals so the button listener can still read them after
        // this method returns.
        final String stripeKey = obj.optString("Stripe_key");
        final String stripe_customer_id = obj.optString("stripe_customer_id");
        final String cardNumber = obj.optString("card_number");

        String message = "Order Title info for the property.";
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)

                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Order Title Info now for 50$", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OrderPics receives the property id and the three payment values, and
                        // orderTitle is set on the new fragment before it is added.
                        OrderPics fragment = OrderPics.newInstance(propertyID, stripeKey, stripe_customer_id, cardNumber);
                        fragment.orderTitle = true;
                        ((HomeActivity) getActivity()).addFragment(fragment, false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();

    }
}
