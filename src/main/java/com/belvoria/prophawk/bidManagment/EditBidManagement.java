/*
 * Loads one bid record and its choice lists from the "editBidManagement" endpoint, builds an edit
 * form from them and sends the edited values back through "updateBidManagement". The parallel
 * title and key lists drive the form: each index becomes one row, shown as a spinner when its
 * title is listed in dropdown, as a picture button for "Pictures" or "Bidder Picture", and as a
 * text field otherwise. loadQuestion fills info and the lists, then calls setUpView, which builds
 * the rows into views and only then reveals the save button. updateBid walks key and views
 * together by index, so both must keep the same length and order.
 */
package com.belvoria.prophawk.bidManagment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Form rows come from index-aligned lists: title[i] labels row i, key[i] is the field read from
 * info and sent on save. dropdownValues[j] holds the choices for the spinner titled dropdown[j].
 */
public class EditBidManagement extends Fragment {
    String bid_id, type;
    View view;
    HashMap<String, String> info;
    MaterialRippleLayout rippleLayout;
    LinearLayout ll;
    ArrayList<View> views;
    List<String> title = Arrays.asList("Auction", "House Address", "Date", "Driver", "Bidder", "OB", "MB", "Approved"
            , "Auctioneer", "TS#", "Drive Status", "Skip", "Status", "Title", "Comments");
    List<String> key = Arrays.asList("Auction_ID", "address", "Auction_Date", "Driver", "Bidder", "OB", "MB", "Approved"
            , "Auctioneer_ID", "TS", "Drive_Status", "Skip", "Status", "Title_Des", "Comments");
    List<String> dropdown = Arrays.asList("Auction", "Driver", "Bidder", "Approved"
            , "Auctioneer", "Drive Status", "Skip", "Status", "Title");
    ArrayList<ArrayList<HashMap<String, String>>> dropdownValues = new ArrayList<ArrayList<HashMap<String, String>>>();
    ArrayList<HashMap<String, String>> auctionPalace, driver, auctioneer, bid_status, other, drive_status;


    /**
     * Stores the bid id and record type that loadQuestion and updateBid send with every request.
     */
    public static EditBidManagement newInstance(String bid_id, String type) {
        EditBidManagement fragment = new EditBidManagement();
        fragment.bid_id = bid_id;
        fragment.type = type;
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so returning to this fragment reuses the built form without
        // requesting the record again.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_edit_bid_managment, container, false);
            rippleLayout = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            // The save button stays hidden until setUpView has built the rows, so updateBid never
            // runs before views exists.
            rippleLayout.setVisibility(View.GONE);


            ll = (LinearLayout) view.findViewById(R.id.container);
            rippleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateBid();
                }
            });


            loadQuestion();
        }
        return view;
    }

    void loadQuestion() {
        RequestParams params = new RequestParams();
        params.put("bid_id", bid_id);
        // The type is sent lower-cased whatever case the caller passed.
        params.put("type", type == null ? null : type.toLowerCase());
        API.post("editBidManagement", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                JSONObject obj = AMA.getJson(result);
                // When status is false nothing is parsed and no form is built, so the save button
                // stays hidden.
                if (obj.optBoolean("status")) {
                    info = new Gson().fromJson(obj.optJSONObject("list").toString(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    driver = new Gson().fromJson(obj.optJSONArray("driver").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    auctioneer = new Gson().fromJson(obj.optJSONArray("auctioneer").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    auctionPalace = new Gson().fromJson(obj.optJSONArray("auction_palace").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    bid_status = new Gson().fromJson(obj.optJSONArray("bid_status").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    other = new Gson().fromJson(obj.optJSONArray("other").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    drive_status = new Gson().fromJson(obj.optJSONArray("drive_status").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());

                    setUpView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody, error);

            }
        });


    }

    void setUpView() {
        // A value other than "Not Exist" means the bid has images, so row 1 becomes a "Pictures"
        // button instead of the address field.
        if (!info.get("images").equals("Not Exist")) {
            title.set(1, "Pictures");
            key.set(1, "images");
        }
        // Order must match dropdown index by index: Auction→auctionPalace, Driver and
        // Bidder→driver, Approved→other, Auctioneer→auctioneer, Drive Status→drive_status,
        // Skip→other, Status→bid_status, Title→other.
        dropdownValues = new ArrayList<ArrayList<HashMap<String, String>>>();
        dropdownValues.add(auctionPalace);
        dropdownValues.add(driver);
        dropdownValues.add(driver);
        dropdownValues.add(other);
        dropdownValues.add(auctioneer);
        dropdownValues.add(drive_status);
        dropdownValues.add(other);
        dropdownValues.add(bid_status);
        dropdownValues.add(other);

        // Clears any earlier rows so a second call rebuilds the form rather than appending to it.
        ll.removeAllViews();
        views = new ArrayList<View>();
        for (int i = 0; i < title.size(); i++) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.sub_bid_managment, null);
            views.add(v);
            TextView txt = (TextView) v.findViewById(R.id.title);
            txt.setText(title.get(i));
            final EditText editText = (EditText) v.findViewById(R.id.editText);
            final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
            final MaterialRippleLayout rippleLayout = (MaterialRippleLayout) v.findViewById(R.id.ripple_login);

            if (dropdown.contains(title.get(i))) {
                spinner.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                // Finds the choice list by the row title's position in dropdown; for "Bidder",
                // index 2, this is the driver list.
                ArrayList<HashMap<String, String>> dropValue = dropdownValues.get(dropdown.indexOf(title.get(i)));
                spinner.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, dropValue, 0));
                // Preselects the entry whose id equals the stored value; an unknown or missing
                // value falls back to the first entry.
                spinner.setSelection(getPosition(dropValue, info.get(key.get(i))));
            } else if (title.get(i).equals("Pictures") || title.get(i).equals("Bidder Picture")) {
                editText.setVisibility(View.GONE);
                rippleLayout.setVisibility(View.VISIBLE);
                // The tag lets the shared click handler tell the bidder picture apart from the
                // property pictures.
                rippleLayout.setTag(title.get(i));
                rippleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rippleLayout.getTag().equals("Bidder Picture")) {
                            // Shows the bidder's picture from a path built as "mobile/" plus the
                            // stored Purchased_ByPic value.
                            AMA.imageDialog(getActivity(), "mobile/" + info.get("Purchased_ByPic"));
                        } else {
                            ((HomeActivity) getActivity()).addFragment(DriveReport.newInstance(bid_id, "Bid"), false);

                        }
                    }
                });

            } else {
                spinner.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.setText(info.get(key.get(i)));
            }
            ll.addView(v);
            // The loop runs in order, so relabeling index i+1 here, before that row is built,
            // changes how the next row is shown: "Bidder Picture" makes it a picture button,
            // "Purchased By" makes it a text field, and otherwise it stays the Title spinner.
            if (title.get(i).equals("Status")) {

                String bidName = ((SpinnerAdapter) spinner.getAdapter()).getSelectedItemName(spinner.getSelectedItemPosition());
                if (bidName.equals("Was Purchased By")) {
                    title.set(i + 1, "Purchased By");
                    key.set(i + 1, "Purchased_By");
                    title.set(i + 1, "Bidder Picture");
                    key.set(i + 1, "Purchased_ByPic");
                } else if (bidName.trim().equals("Bidding Started At")) {
                    title.set(i + 1, "Purchased By");
                    key.set(i + 1, "Bid_Start_Time");
                } else if (bidName.trim().equals("Bidding Stopped At")) {
                    title.set(i + 1, "Purchased By");
                    key.set(i + 1, "Purchased_By");
                }
            }

        }
        rippleLayout.setVisibility(View.VISIBLE);


    }

    // Returns the index of the item with the given id, or 0 when none matches.
    int getPosition(ArrayList<HashMap<String, String>> data, String id) {
        int position = 0;
        int i = 0;
        for (HashMap<String, String> item : data) {
            if (item.get("id").equals(id)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    void updateBid() {

        // The progress indicator is hidden in both response callbacks.
        ProgressBar.showProgress(getActivity());
        RequestParams params = new RequestParams();
        params.put("bid_id", bid_id);
        params.put("type", type == null ? null : type.toLowerCase());
        // Spinner rows send the selected choice's id, text rows send their text, and rows with
        // neither visible send nothing.
        for (int i = 0; i < key.size(); i++) {
            View v = views.get(i);
            EditText edt = (EditText) v.findViewById(R.id.editText);
            Spinner spin = (Spinner) v.findViewById(R.id.spinner);
            if (spin.getVisibility() == View.VISIBLE) {
                String selectedId = ((SpinnerAdapter) spin.getAdapter()).getSelectedItemID(spin.getSelectedItemPosition());
                params.put(key.get(i), selectedId);
            } else if (edt.getVisibility() == View.VISIBLE) {
                params.put(key.get(i), edt.getText().toString());
            }
        }
        API.post("updateBidManagement", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                String result = new String(responseBody);
                JSONObject obj = AMA.getJson(result);
                // Whatever the outcome, the server's "msg" text is shown to the user.
                AMA.showAlert(getActivity(), obj.optString("msg"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }


}
