/*
 * Clock-in and clock-out screen for a time card. The user picks a property from an auto-complete
 * list fed by "searchProperty" and a work category loaded from "timecardWorkCategory". Clocking in
 * fills the shared LocationStore singleton and posts a "start" to "saveTimeCard" with the GPS
 * position; only when the server answers with a TimecardID is the store persisted and
 * LocationService started. Whether LocationService is running is the clocked-in flag read by the
 * buttons, showHideView and setInfo. Clocking out posts "stop" with mileage and description, then
 * stops the service and clears the stored state.
 */
package com.belvoria.prophawk.timecard;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.UtilLocation;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.belvoria.prophawk.location.LocationService;
import com.belvoria.prophawk.location.LocationStore;
import com.belvoria.prophawk.timecard.adapter.AutoCompleteAdater;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeCard extends Fragment {

    Spinner category;
    EditText desc, cloclInDate;
    AutoCompleteTextView address;
    MaterialRippleLayout save, clockIn;
    View clockoutview, clockInView, view;
    /**
     * Latest property search results as string maps; each successful search replaces it.
     */
    ArrayList<HashMap<String, String>> menuArray = new ArrayList<>();
    Filter filter;
    /**
     * Reference to the LocationStore singleton. clockOut sets it to null, and setInfo and the
     * clock-in handler fetch it again.
     */
    LocationStore locationStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLocationObject runs before getInstance here and in setInfo. Its counterpart
        // setLocationObject runs after a successful clock-in, and clockOut removes the
        // "locationInfo" preference and the singleton.
        AMA.getLocationObject(getActivity());
        locationStore = LocationStore.getInstance();
        view = inflater.inflate(R.layout.fragment_time_card, container, false);
        ((HomeActivity) getActivity()).setMysTitle("Time Card");
        category = (Spinner) view.findViewById(R.id.category);
        desc = (EditText) view.findViewById(R.id.editText);
        address = (AutoCompleteTextView) view.findViewById(R.id.bidAddress);
        clockIn = (MaterialRippleLayout) view.findViewById(R.id.clockin);
        clockoutview = view.findViewById(R.id.clockoutview);
        save = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
        clockInView = view.findViewById(R.id.clockinView);
        cloclInDate = (EditText) view.findViewById(R.id.date);

        clockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With GPS off, only the settings prompt is shown and nothing is sent.
                if (!AMA.isGPSEnabled(getActivity())) {
                    AMA.showSettingAlert(getActivity());
                    return;
                }
                // Both adapters are set only by successful network loads: the address adapter
                // after a search and the category adapter after loadCategory. Until then clock-in
                // just shows the alert.
                if (address.getText().toString().length() > 0 && address.getAdapter() != null && category.getAdapter() != null) {
                    // If the service is already running, the user is already clocked in, so no
                    // request is sent and only the view is refreshed.
                    if (!HomeActivity.isMyServiceRunning(LocationService.class, getActivity())) {
                        if (locationStore == null)
                            locationStore = LocationStore.getInstance();
                        // The store is filled before the request. The start callback and a later
                        // restore in setInfo read these values, and sposition lets the spinner
                        // selection be restored.
                        locationStore.interval = LocationService.interval;
                        locationStore.cin_time = AMA.getCurrentTime(null);
                        cloclInDate.setText(locationStore.cin_time);
                        locationStore.user_id = AMA.User_ID;
                        locationStore.p_id = ((AutoCompleteAdater) address.getAdapter()).getID();
                        locationStore.catergory_id = ((SpinnerAdapter) category.getAdapter()).getSelectedItemID(category.getSelectedItemPosition());
                        locationStore.c_name = ((SpinnerAdapter) category.getAdapter()).getSelectedItemName(category.getSelectedItemPosition());
                        locationStore.p_name = address.getText().toString();
                        locationStore.sposition = category.getSelectedItemPosition();
                        // With no last known location no request is sent, so the service is not
                        // started and the clock-out section stays hidden.
                        Location location = UtilLocation.getLastKnownLoaction(false, getActivity());
                        if (location != null) {
                            RequestParams params = new RequestParams();
                            params.put("Timecard_Entry_Time", AMA.getCurrentTime(null));
                            params.put("Property_ID", locationStore.p_id);
                            params.put("Work_Category_ID", locationStore.catergory_id);
                            params.put("Initiated_GPS_Lat", location.getLatitude());
                            params.put("Initiated_GPS_Lng", location.getLongitude());
                            params.put("purpose", "start");
                            clockInOut(params, "start");
                            //create TimeCard; tracking starts once the server has it
                        }
                    }

                    // On a fresh clock-in the service starts only in the success callback, so this
                    // call still hides the clock-out section. The callback calls showHideView
                    // again to reveal it.
                    showHideView();
                } else {
                    AMA.showAlert(getActivity(), "Please fill address field first!");
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop is sent only while the service runs. Otherwise the click just hides the
                // clock-out section.
                if (HomeActivity.isMyServiceRunning(LocationService.class, getActivity())) {
                    // The description is trimmed, so whitespace alone is rejected. The return
                    // keeps the section visible for another try.
                    if (desc.getText().toString().trim().length() > 0) {
                        Location location = UtilLocation.getLastKnownLoaction(false, getActivity());
                        if (location != null) {
                            RequestParams params = new RequestParams();
                            params.put("Clock_Out_Time", AMA.getCurrentTime(null));
                            // TimecardID comes from the start response. The mileage and distance
                            // are whatever LocationStore holds at this moment.
                            params.put("TimecardID", locationStore.timecardID);
                            params.put("Total_Mileage", locationStore.total_distance);
                            params.put("Distance", locationStore.distance);
                            params.put("Clock_Out_GPS_Lat", location.getLatitude());
                            params.put("Clock_Out_GPS_Long", location.getLongitude());
                            params.put("purpose", "stop");
                            params.put("Work_Description", desc.getText().toString());
                            clockInOut(params, "stop");
                        }
                    } else {
                        AMA.showAlert(getActivity(), "Please provide description first!");
                        return;
                    }
                }
                // Hides the section as soon as the stop request is sent, before any reply arrives.
                clockoutview.setVisibility(View.GONE);
            }
        });

        loadCategory();

        return view;
    }

    /**
     * Because a running LocationService marks the user as clocked in, stopping it makes
     * showHideView and the save button treat the user as clocked out. The persisted copy and the
     * singleton are also dropped. The spinner reset is guarded because categories may not have
     * loaded.
     */
    public void clockOut() {
        if (HomeActivity.isMyServiceRunning(LocationService.class, getActivity()))
            getActivity().stopService(new Intent(getActivity(), LocationService.class));
        AMA.RemovePreference("locationInfo", getActivity());
        LocationStore.remove();
        locationStore = null;
        cloclInDate.setText("");
        address.setText("");
        if (category.getAdapter() != null)
            category.setSelection(0);
    }

    /**
     * purpose picks the branch. For "start", timecardID is set before setLocationObject so the
     * persisted copy includes it; setInfo needs it to be non-null to restore. For "stop", the
     * result ends in clockOut.
     */
    void clockInOut(RequestParams params, final String purpose) {
        API.post("saveTimeCard", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json = AMA.getJson(new String(responseBody));
                if (purpose.equals("start")) {
                    if (json.optBoolean("status")) {
                        locationStore.timecardID = json.optString("TimecardID");
                        AMA.setLocationObject(getActivity());
                        getActivity().startService(new Intent(getActivity(), LocationService.class));
                        showHideView();
                    } else
                        AMA.showAlert(getActivity(), json.optString("msg"));
                } else {
                    if (json.optBoolean("status")) {
                        // Total mileage is read before clockOut, which sets locationStore to null.
                        AMA.showAlert(getActivity(), "Total mileage " + AMA.stringifyDistance(locationStore.total_distance));
                        clockOut();
                    } else
                        AMA.showAlert(getActivity(), json.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure nothing is undone. After a failed start the store stays filled, but
                // the service is not started.
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    /**
     * Clock-out controls are visible exactly while LocationService is running.
     */
    void showHideView() {
        if (!HomeActivity.isMyServiceRunning(LocationService.class, getActivity())) {
            clockoutview.setVisibility(View.GONE);
        } else {
            clockoutview.setVisibility(View.VISIBLE);
        }
    }

    void loadCategory() {
        // The category request also carries the tracking interval and any clock-out done by an
        // admin, so it runs on every open of this screen.
        API.get("timecardWorkCategory", null, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = AMA.getJson(new String(responseBody));
                    // The interval is stored on LocationService; a later clock-in copies it into
                    // the store.
                    if (object != null && object.has("interval"))
                        LocationService.interval = object.optInt("interval");

                    if (object.optBoolean("status")) {
                        JSONArray jsonArray = object.optJSONArray("list");
                        // Gson turns the "list" array into string maps for SpinnerAdapter.
                        ArrayList<HashMap<String, String>> sh = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());

                        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, sh, R.drawable.category);
                        category.setAdapter(adapter);
                    }
                    if (object.optBoolean("clock_out")) {
                        if (HomeActivity.isMyServiceRunning(LocationService.class, getActivity())) {
                            // An admin clock-out applies only while tracking runs and the server's
                            // "Timecard_ID" equals the one stored at clock-in. A clock-out for
                            // another card is ignored.
                            if (object.optString("Timecard_ID").equals(locationStore.timecardID)) {
                                clockOut();
                                AMA.showAlert(getActivity(), "You are clocked out by Admin!");
                            }
                        }
                    }
                    // Runs after the spinner adapter is set, so setSelection(sposition) in setInfo
                    // acts on the loaded categories.
                    setInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even if parsing throws, because the catch only prints the trace. onFailure
                // never reaches this line.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    /**
     * When tracking runs and a TimecardID exists, it restores the date, property name and category
     * from the store. Otherwise it attaches the search watcher. In the restore branch no watcher
     * is attached, so property search stays off until the fragment is created again.
     */
    void setInfo() {
        AMA.getLocationObject(getActivity());
        locationStore = LocationStore.getInstance();
        if (HomeActivity.isMyServiceRunning(LocationService.class, getActivity()) && (locationStore.timecardID != null)) {
            showHideView();
            cloclInDate.setText(locationStore.cin_time);
            address.setText(locationStore.p_name);
            category.setSelection(locationStore.sposition);
        } else
            address.addTextChangedListener(textChecker);
    }

    /**
     * Each text change, including setText("") in clockOut, sends a new searchProperty request.
     */
    final TextWatcher textChecker = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            loadResult();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A successful reply installs a new AutoCompleteAdater on the address field. Clock-in later
     * reads the property ID from this adapter via getID. A false status leaves the previous
     * adapter in place.
     */
    void loadResult() {
        RequestParams params = new RequestParams();
        params.put("keyword", address.getText().toString());
        API.post("searchProperty", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = AMA.getJson(new String(responseBody));
                    if (jsonObject.optBoolean("status")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        menuArray = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());

                        AutoCompleteAdater adapter = new AutoCompleteAdater(getActivity(), android.R.layout.simple_dropdown_item_1line, menuArray);
                        address.setAdapter(adapter);
                        filter = adapter.getFilter(); // get the filter from the adapter
                        adapter.notifyDataSetChanged(); // notify the data set changed to filter
                        filter = adapter.getFilter(); // get the filter from the adapter
                        adapter.notifyDataSetChanged(); // notify the data set changed to filter
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed search is only printed to standard output, and the user sees no alert.
                System.out.println("Error is: " + error.toString());
            }
        });
    }
}
