/*
 * Shows two picture sets for one bid behind a two-button segmented switch: the user's own pictures
 * and ordered pictures, each with its own header text. One request to getDriveReportnew fills both
 * lists and both descriptions, and also keeps Stripe payment values from the answer.
 * setGridAdapter rebuilds the grid for whichever segment selected names. When the ordered set is
 * empty and the answer allows it, a dialog offers to order pictures and opens OrderPics with the
 * bid id and saved Stripe values. The inflated view is cached, so returning to the fragment
 * neither re-inflates nor reloads.
 */
package com.belvoria.prophawk.driveReport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.driveReport.adapter.GridViewAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FlsDriveReport extends Fragment implements GridViewAdapter.GridItemSelectListener {
    String bid_id;
    public HashMap<String, String> info;
    /**
     * imagelist backs segment 0 and orderImagelist segment 1; both stay null until a successful
     * answer.
     */
    ArrayList<HashMap<String, String>> imagelist, orderImagelist;
    String type;
    GridViewWithHeaderAndFooter gridView;
    View textParentView,view;
    TextView textView;
    SegmentedGroup segmentedGroup;
    /**
     * 0 for the own pictures, 1 for ordered pictures; set by the segmented buttons and read by
     * setGridAdapter.
     */
    int selected=0;
    private String stripeKey;
    private String desc;
    private String orderDesc;
    private String stripe_customer_id;
    private String cardNumber;
    /**
     * Holds the answer's Show_Stripe_Checkout text; the order dialog opens only when it equals
     * "Yes".
     */
    private String showAlert;

    public static FlsDriveReport newInstance(String bid_id, String type) {
        FlsDriveReport r = new FlsDriveReport();
        r.bid_id = bid_id;
        r.type = type;
        return r;
    }

    public FlsDriveReport() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the already inflated layout when the fragment is shown again
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fls_drive_report_fragment, container, false);

        segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // selected is set before setGridAdapter because that method reads it to pick the
                // list and header text.
                switch (checkedId) {
                    case R.id.button1:
                        selected = 0;
                        setGridAdapter();
                        break;
                    case R.id.button2:
                        selected = 1;
                        setGridAdapter();
                        break;
                    // Any other checked id leaves the selection and grid unchanged.
                    default:
                        break;
                }
            }
        });
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.gridView);
        textParentView = inflater.inflate(R.layout.text_view, null);
        textView = (TextView) textParentView.findViewById(R.id.textView);
        loadDriveReport();
        return view;
    }

    void loadDriveReport() {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("id", bid_id);
        if (info != null) {
            params.put("Table_Name", info.get("Table_Name"));
            params.put("auction_type", info.get("ID"));
        }
        API.get("getDriveReportnew", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The user left this screen before the answer came
                if (getActivity() == null) return;
                JSONObject json = AMA.getJson(new String(bytes));
                // Payment values are read before the status check, so they are kept even when
                // status is false; optString yields an empty string for missing keys.
                stripeKey = json.optString("Stripe_key");
                showAlert = json.optString("Show_Stripe_Checkout");
                stripe_customer_id = json.optString("stripe_customer_id");
                cardNumber = json.optString("card_number");
                if (json.optBoolean("status")) {
                    orderImagelist = new Gson().fromJson(json.optJSONArray("ordered_pics").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
                    imagelist = new Gson().fromJson(json.optJSONArray("mypics").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
                    desc = json.optString("desc");
                    orderDesc = json.optString("desc_order_pics");
                    // Shows whichever segment the user picked while the request was pending.
                    setGridAdapter();

                } else {
                    AMA.showAlert(getActivity(), json.optString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                AMA.showErrorRequestFailed(bytes, throwable);
            }
        });
    }

    /**
     * Called after loading and on each segment change, so it copes with lists not yet loaded: the
     * header and its text are set first, then it returns early while the chosen list is null. A
     * new GridViewAdapter is built on each call rather than changing data in place.
     */
    void setGridAdapter() {
        // The header view can only have one parent, so detach it before re-adding
        if (textParentView.getParent() != null) {
            ((ViewGroup) textParentView.getParent()).removeView(textParentView);
        }
        gridView.addHeaderView(textParentView);
        // Before loading, desc and orderDesc are null, so the header shows empty text.
        textView.setText(selected == 0 ? desc : orderDesc);

        ArrayList<HashMap<String, String>> list = selected == 0 ? imagelist : orderImagelist;
        // Not loaded yet: the answer shows the selected list
        if (list == null) return;
        GridViewAdapter mGridAdapter = new GridViewAdapter(getActivity(), list);
        mGridAdapter.setCustomButtonListner(this);
        gridView.setAdapter(mGridAdapter);
        // Reached only with a loaded list, so orderImagelist is non-null when selected is 1.
        // Example: switching to segment 1 with zero ordered pictures and Show_Stripe_Checkout
        // "Yes" opens the dialog, and it opens again on each later switch back to segment 1.
        if (selected == 1 && orderImagelist.size()==0 && showAlert.equals("Yes")) {
            showAlert();
        }
    }

    /**
     * The positive button passes bid_id, stripeKey, stripe_customer_id and cardNumber to OrderPics
     * and adds it through HomeActivity.addFragment, so the host activity must be a HomeActivity.
     * Cancel only closes the dialog.
     */
    void showAlert(){
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle) .setMessage("Our experts will go visit the properties, knock on the door, and try to determine occupancy, condition, and get pictures.")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Order Pictures now for 15$", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OrderPics fragment = OrderPics.newInstance(bid_id,stripeKey,stripe_customer_id,cardNumber);
                        ((HomeActivity) getActivity()).addFragment(fragment,false);
                        dialog.dismiss();
                    }

                }).setNegativeButton("Cancel", null).show();
    }

    @Override
    public void onButtonClickListner(int position, String imgUrl) {
        if (imgUrl != null)
            AMA.imageDialog(getActivity(), imgUrl);
    }
}
