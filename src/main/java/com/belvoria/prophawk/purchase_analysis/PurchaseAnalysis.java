/*
 * Loads and saves a property's purchase analysis figures: sales price, construction, liens, taxes,
 * commission and profit goal. When the view is first built it posts a getdetails request and
 * copies the first record of the reply into the form. The save button posts the same endpoint as
 * updatedetails with the form values. On a successful save the returned data goes to bidLive and
 * the activity pops to its root; a failed save shows the server's message.
 */
package com.belvoria.prophawk.purchase_analysis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.interfaces.BidLiveInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseAnalysis extends Fragment {


    /**
     * Bundle keys written by newInstance and read back in onCreate, so both must stay in sync.
     */
    private static final String ARG_PARAM1 = "propertyID";
    private static final String ARG_PARAM2 = "tableName";
    /**
     * Assigned by the caller after newInstance and never restored from arguments; it may be null,
     * which only skips the refresh after a save.
     */
    public BidLiveInterface bidLive;
    private EditText salesPrice,construction,liens,taxes,profitGoal;
    private Spinner commission;
    private View view;
    /**
     * Spinner position i stands for commissionArray.get(i), both when the adapter is built and
     * when the choice is sent, e.g. position 1 sends "3.5".
     */
    private List<String> commissionArray = Arrays.asList("3","3.5","4.0","4.5","5.0","5.5","6.0");
    private String propertyID,tableName;

    public PurchaseAnalysis() {
    }


    /**
     * The ids go into fragment arguments rather than fields, so onCreate can read them again if
     * the fragment is recreated.
     */
    public static PurchaseAnalysis newInstance(String param1,String param2) {
        PurchaseAnalysis fragment = new PurchaseAnalysis();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            propertyID = getArguments().getString(ARG_PARAM1);
            tableName = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        ((HomeActivity)getActivity()).setMysTitle("");

        // The inflated view is kept, so returning to this fragment reuses the same form and its
        // values, and no second getdetails request is sent.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_purchase_analysis, container, false);
            salesPrice = view.findViewById(R.id.salesPrice);
            construction = view.findViewById(R.id.construction);
            liens = view.findViewById(R.id.liens);
            taxes = view.findViewById(R.id.taxes);
            profitGoal = view.findViewById(R.id.profitGoal);
            commission = view.findViewById(R.id.commission);

            // Each option uses the same string as both its display name and its id.
            ArrayList<HashMap<String, String>> userTypes = new ArrayList<>();

            for (String type : commissionArray) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", type);
                map.put("id", type);
                userTypes.add(map);
            }

            com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter spinnerAdapter = new com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter(getActivity(),R.layout.spinnerdrop_down, userTypes, 0);
            commission.setAdapter(spinnerAdapter);

            info(Type.getdetails);

            view.findViewById(R.id.ripple_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    info(Type.updatedetails);
                }
            });

        }

        return view;
    }

    enum Type {
        getdetails,updatedetails
    }

    private void info(final Type type){

        // Every request carries the property id, table name and a Type of getdetails; for an
        // update, the second put under the same key replaces that Type.
        RequestParams requestParam = new RequestParams();
        requestParam.put("ID", propertyID);
        requestParam.put("Table_Name", tableName);
        requestParam.put("Type", "getdetails");

        if (type == Type.updatedetails){
            requestParam.put("Type", "updatedetails");
            requestParam.put("Sales_Price", salesPrice.getText().toString());
            requestParam.put("Construction", construction.getText().toString());
            requestParam.put("Liens", liens.getText().toString());
            requestParam.put("Taxes", taxes.getText().toString());
            requestParam.put("Commission", commissionArray.get(commission.getSelectedItemPosition()));
            requestParam.put("Profit_Goal", profitGoal.getText().toString());
        }

        // The progress indicator is hidden again in both the success and the failure callback.
        ProgressBar.showProgress(getActivity());
        API.post("getpurchaseanalysis", requestParam, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                JSONObject jsonObject = AMA.getJson(new String(responseBody));

                if (type == Type.getdetails){
                    // Only the first element of "data" is used; a missing or empty array leaves
                    // the form unchanged.
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null && array.length() > 0){
                        updateInfo(array.optJSONObject(0));
                    }
                }else if (type == Type.updatedetails){
                    // Only a true "status" passes the returned "data" to bidLive and leaves the
                    // screen; popTORoot is skipped if the fragment is already detached.
                    if (jsonObject.optBoolean("status")){
                        if (bidLive != null){
                            bidLive.refreshInfo(jsonObject.optJSONObject("data"));
                        }
                        if (getActivity() != null){
                            ((HomeActivity) getActivity()).popTORoot();
                        }
                    }else {
                        AMA.showAlert(getActivity(), jsonObject.optString("msg"));
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure only hides the progress indicator and shows the user
                // nothing.
                ProgressBar.hideProgress();
            }
        });
    }

    /**
     * optString yields an empty string for missing keys, so absent fields clear their boxes.
     */
    private void updateInfo(JSONObject jsonObject){
        salesPrice.setText(jsonObject.optString("Sales_Price"));
        construction.setText(jsonObject.optString("Construction"));
        liens.setText(jsonObject.optString("Liens"));
        taxes.setText(jsonObject.optString("Taxes"));
        profitGoal.setText(jsonObject.optString("Profit_Goal"));
        String comm = jsonObject.optString("Commission");
        // The commission must match a list entry exactly: "4.5" selects index 3, but any other
        // text leaves the current selection as it is.
        if (commissionArray.contains(comm)){
            commission.setSelection(commissionArray.indexOf(comm));
        }
    }

}
