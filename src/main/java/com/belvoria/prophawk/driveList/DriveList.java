/*
 * Builds the drive-list screen. On creation it fetches the auction list for the spinner; after
 * that, a spinner selection, the fragment becoming visible, or a press on either the current or
 * the completed button posts the selected auction, the toggle state, the device location and both
 * date fields to getDriveList. The rows that come back go to two child pages in a two-page
 * ViewPager, a list and a map, held in fields so they can be updated directly. arrayDropDown and
 * dropDownList are filled in one loop, so a spinner label's index finds its auction map. The
 * instance is retained, so its cached view and child pages survive configuration changes.
 */
package com.belvoria.prophawk.driveList;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.Utils.UtilLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The drop down options are provided by the api and filled after loading the page.
 * The two buttons switch the drive list of the selected drop down option
 * between the current and the completed bids.
 * The pager shows the bids as a list and on a map.
 */

public class DriveList extends Fragment implements View.OnClickListener ,AdapterView.OnItemSelectedListener {
    /**
     * Inflated and wired once; later onCreateView calls return this same view.
     */
    View view;
    ViewPagerAdapter adapter;
    /**
     * The page count and titles come from this array; positions 0 and 1 match getItem's list and
     * map pages.
     */
    String[] array = { "List","Map"};
    ViewPager pager;

    DriveListView driveListView;
    DriveListMapView driveListMapView;
    TextView listBtn;
    TextView mapBtn;

    Spinner dropDown;

    Button buttonOne;
    Button buttonTwo;

    ArrayList<String> arrayDropDown;
    /**
     * false asks for current bids, true for completed ones; the value is sent as the "completed"
     * parameter and persists across reloads until the other button is pressed.
     */
    Boolean isCompletedPress = false;

    EditText fromDate;
    EditText toDate;

    public DriveList() {
        // Required empty public constructor
    }

    @Override
    public void  onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps this instance, with its view, child pages and loaded lists, when the activity is
        // recreated.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((HomeActivity)getActivity()).setMysTitle("Drive List");
        setHasOptionsMenu(true);

        // Without this guard, each new call would add listeners again, start another dropdown
        // fetch and replace the child pages.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_drive_list, container, false);
            arrayDropDown = new ArrayList<>();
            fromDate = (EditText)view.findViewById(R.id.fromDate);
            toDate = (EditText)view.findViewById(R.id.toDate);

            fromDate.setOnClickListener(this);
            toDate.setOnClickListener(this);
            // fromDate is prefilled from AMA.getDate(null), while toDate keeps whatever the layout
            // gives it.
            fromDate.setText(AMA.getDate(null));

            pager = (ViewPager) view.findViewById(R.id.pager);
            listBtn = (TextView)view.findViewById(R.id.listBtn);

            buttonOne = (Button)view.findViewById(R.id.btn);
            buttonTwo = (Button)view.findViewById(R.id.btnTwo);

            mapBtn = (TextView)view.findViewById(R.id.mapBtn);
            dropDown = (Spinner)view.findViewById(R.id.spinner);
            dropDown.setOnItemSelectedListener(this);

            // The fetch is asynchronous: until it returns, the spinner has no selection and
            // loadDrivelist returns early.
            loadDropDown();

            // Created once and kept in fields so that loadDrivelist can push data into them; the
            // pager adapter hands out these same instances.
            driveListView = new DriveListView();
            driveListMapView = new DriveListMapView();
            setAdapter();

            // Both buttons change only the flag and the highlight; the spinner selection and dates
            // are kept for the reload.
            buttonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    isCompletedPress = false;
                    loadDrivelist();

                    buttonOne.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    buttonTwo.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            });

            buttonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCompletedPress = true;
                    loadDrivelist();

                    buttonOne.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    buttonTwo.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
            });

            // listBtn and mapBtn only switch the pager page and do not reload, because both pages
            // receive the same rows on each load.
            listBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(0);
                    listBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    mapBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            });

            mapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(1);
                    listBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    mapBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
            });

         }

            return view;
    }

    /**
     * Reloads every time the fragment is marked visible to the user, which a hosting pager does
     * when the page comes into view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadDrivelist();
        }
    }

    /**
     * Posts getauctionlist with no parameters. On a true status, each returned map's Auction_Name
     * becomes one spinner label, in list order.
     */
    void loadDropDown(){
        RequestParams params = new RequestParams();
        API.post("getauctionlist", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                JSONObject json = AMA.getJson(new String(responseBody));
                if (json.optBoolean("status")) {
                    // arrayDropDown is new and empty when this first runs from onCreateView, so
                    // its positions line up one to one with dropDownList.
                    dropDownList = new Gson().fromJson(json.optJSONArray("list").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());

                    for( HashMap<String,String> temp:dropDownList  ) {
                        arrayDropDown.add(temp.get("Auction_Name"));

                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrayDropDown );
                    // Setting an adapter that has items normally makes the spinner report its
                    // first item through onItemSelected, which starts the first drive-list load.
                    dropDown.setAdapter(dataAdapter);

                } else {
                    AMA.showAlert(getActivity(),json.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }

    // Load the Drive list after selecting the option from drop down.
    ArrayList<HashMap<String,String>> dropDownList;
    ArrayList<HashMap<String,String>> list;
    /**
     * Needs a last known location and a spinner selection; without either it returns before any
     * request is sent.
     */
    void loadDrivelist(){
        Location location = UtilLocation.getLastKnownLoaction(false,getActivity());
        if (location == null){
            // GPS off leads to a settings prompt; GPS on but no fix yet only tells the user to
            // wait, and a later trigger (spinner, button or visibility) must try again.
            if (!AMA.isGPSEnabled(getActivity()))
                AMA.showSettingAlert(getActivity());
            else
                AMA.showAlert(getActivity(),"Please wait while we are getting your location.");
            return;
        }

        // The drop down is not filled until the auction list has loaded.
        if (dropDown.getSelectedItem() == null)
            return;

        String str = dropDown.getSelectedItem().toString();
        // Example: if the spinner shows the third label, indexOf returns 2 and dropDownList.get(2)
        // is that auction's map, since both lists were filled in the same loop.
        Integer index = arrayDropDown.indexOf(str);

        // Final so that the response callback can hand the same map to the list page.
        final HashMap<String,String>  maps = dropDownList.get(index);

        RequestParams params = new RequestParams();
        // The "completed" parameter is always one of two strings: "completed" or "current".
        if (isCompletedPress){
            params.put("completed", "completed");
        }else
            params.put("completed", "current");

        System.out.println(params);

        if (maps != null){
            params.put("Table_Name",maps.get("Table_Name"));
            params.put("auction_type",maps.get("ID"));
        }

        // The map page stores the table name and ID so that its info-window click can attach them
        // to the tapped bid.
        driveListMapView.tableName = maps.get("Table_Name");
        driveListMapView.tableId = maps.get("ID");

        // The coordinates sent are from the last known location read at the top of this method.
        params.put("ulat",location.getLatitude());
        params.put("ulng",location.getLongitude());
        // Dates go as the raw field text; an empty field sends an empty string.
        params.put("start_date",fromDate.getText().toString());
        params.put("end_date",toDate.getText().toString());

        ProgressBar.showProgress(getActivity());
        API.post("getDriveList", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();

                JSONObject json = AMA.getJson(new String(responseBody));
                if (json.optBoolean("status")) {
                    // The parsed rows replace list, and the same list object goes to both pages,
                    // so a change made to a row by one page is seen by the other.
                    list = new Gson().fromJson(json.optJSONArray("list").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
                    driveListView.info = maps;
                    driveListView.setListView(list);
                    driveListMapView.setMarker(list);
                } else {
                    // On a false status both pages get empty lists, so rows from the previous
                    // selection do not stay visible.
                    AMA.showAlert(getActivity(),json.optString("msg"));
                    driveListView.setListView(new ArrayList<HashMap<String, String>>());
                    driveListMapView.setMarker(new ArrayList<HashMap<String, String>>());

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a failed request the pages keep whatever they showed before.
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Any selection, including the one the spinner reports when its adapter is first set, triggers
     * a reload.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        loadDrivelist();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Both date fields share this listener; the picker gets the tapped field, and this method
     * itself does not reload, so the new date is used on the next load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == fromDate.getId())
            AMA.showdatepicker(fromDate,getActivity());
        else if (v.getId() == toDate.getId())
            AMA.showdatepicker(toDate,getActivity());
    }

    void setAdapter(){
        // Uses the child fragment manager because the pages are nested inside this fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            // Always returns the two stored instances rather than new pages; positions past 1 are
            // never asked for, since getCount returns 2.
            if(position == 0){
                return driveListView;
            }else if(position == 1){
                return driveListMapView;
            }
            return  null;
        }

        @Override
        public int getCount() {
            return array.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return array[position];
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (driveListMapView != null)
            driveListMapView.removeMapFragment();
    }
}
