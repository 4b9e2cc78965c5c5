/*
 * A screen that lists auction records fetched for a chosen date and filters them locally by search
 * text, trustee and auction place. onCreate wires the views and listeners, then calls loadData.
 * loadData posts the date and user id, and on success it replaces list, rebuilds the adapter and
 * fills the trustee and place spinners. filterArray runs whenever the text or a spinner selection
 * changes, and it reloads the adapter with the matching subset of list, or with all of it when no
 * filter is active. saveBidStatus builds its payload from the color choices held in the adapter
 * and posts it.
 */
package com.belvoria.prophawk.auctionFull;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionFullActivity extends AppCompatActivity {

    /**
     * loadData URL-encodes this field in place on every call; "AuctionFull" holds only letters, so
     * repeated encoding leaves it unchanged.
     */
    private String endpoint = "AuctionFull";
    private ListView listAuction;
    private AuctionListAdapter adapter;
    private RelativeLayout calendarBtn;
    private Calendar dateTime;
    private TextView dateTxt;
    private SimpleDateFormat sdf;
    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter,placeAdapter;
    private ArrayList<String> arrayFilter,auctionPlaces;
    private TextView searchBtn;
    private EditText searchBox;
    private Spinner txtAuctionPlace;
    LinearLayout filterContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        filterContainer = (LinearLayout)findViewById(R.id.filterContainer);
        // The filter row stays hidden until a successful load has filled both spinners.
        filterContainer.setVisibility(View.GONE);
        txtAuctionPlace = (Spinner)findViewById(R.id.txt_auction_place);
        searchBox = (EditText)findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke against the list already loaded; no request is made.
                filterArray();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View headerView = LayoutInflater.from(this).inflate(R.layout.list_auction_header, null);
        calendarBtn = (RelativeLayout)findViewById(R.id.relative_calendar);
        spinner = (Spinner)findViewById(R.id.txt_spinner);
        searchBtn = (TextView)findViewById(R.id.search_btn);
        listAuction = (ListView)findViewById(R.id.list_auction_full);
        // The header is added before setAdapter is called, which older ListView versions require.
        listAuction.addHeaderView(headerView);
        dateTxt = (TextView)findViewById(R.id.dateTxt);
        LinearLayout linearHeaderItem = (LinearLayout) headerView.findViewById(R.id.linear_header_item);
        arrayFilter = new ArrayList<>();
        auctionPlaces = new ArrayList<>();
        linearHeaderItem.setBackgroundColor(Color.parseColor("#b5b5b5"));
        dateTime = Calendar.getInstance();
        adapter = new AuctionListAdapter(this);
        listAuction.setAdapter(adapter);
        // The same yyyy-MM-dd format is used for the date shown in dateTxt and for the date sent
        // by loadData, because loadData reads that text back.
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        dateTxt.setText(sdf.format(dateTime.getTime()));
        // Both spinner adapters wrap arrayFilter and auctionPlaces directly; loadData refills
        // those lists and then sets these adapters again.
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayFilter);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        placeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, auctionPlaces);
        placeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBidStatus();
            }
        });
        loadData();
        calendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDate();

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The search button fetches data again for the date currently shown, rather than
               // filtering locally.
               loadData();
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filterArray();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        txtAuctionPlace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filterArray();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void updateDate() {

        // The dialog opens at the stored date; picking a date only updates dateTime and dateTxt,
        // and no data loads until search is pressed.
        new DatePickerDialog(this, date, dateTime
                .get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
                dateTime.get(Calendar.DAY_OF_MONTH)).show();
    }


    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // monthOfYear is zero-based, matching Calendar.MONTH, so it is stored without
            // adjustment.
            dateTime.set(Calendar.YEAR, year);
            dateTime.set(Calendar.MONTH, monthOfYear);
            dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String currentDateandTime = sdf.format(dateTime.getTime());
            dateTxt.setText(currentDateandTime);
            dateTxt.setTextColor(Color.parseColor("#555555"));

        }

    };

    private ArrayList<JSONObject> list = new ArrayList<>();
    /**
     * Keeps the order of the array; an element that is not an object becomes an empty JSONObject
     * through getObject, so the list size always equals the array length.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray propertyArray) {

        ArrayList<JSONObject> propertyList = new ArrayList<>( propertyArray.length() );

        for( int i = 0; i < propertyArray.length(); i++) {
            propertyList.add( getObject( propertyArray, i));
        }
        return propertyList;
    }
    /**
     * Returns an empty JSONObject when the element cannot be read as an object, so callers never
     * receive null from this method.
     */
    public static JSONObject getObject( JSONArray arr, int i ){
        JSONObject object = new JSONObject();
        try {
            object = arr.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    ArrayList<JSONObject> filteredArray = new ArrayList<>();
    public void filterArray(){
        final String searchText = searchBox.getText().toString().toLowerCase();
        // With empty search text and both spinners on "All", the full list is shown without
        // filtering. If either spinner has no selection yet, this shortcut is skipped and the
        // predicate decides; with empty text it then matches only on a selected spinner, or
        // nothing at all.
        if (searchText.equals("") && spinner.getSelectedItem()!=null && spinner.getSelectedItem().toString().equals("All") && txtAuctionPlace.getSelectedItem()!=null  && txtAuctionPlace.getSelectedItem().toString().equals("All")) {
            if(list!=null)
                adapter.reloadData(list);
            return;
        }
        // Every active criterion must hold together. Search text matches address or winning bid
        // case-insensitively, because both sides are lowercased, while trustee and place must
        // equal the selected spinner text exactly. For example, text "main" with a trustee
        // selected and place on "All" takes the second branch.
        Predicate filterContract = new Predicate<JSONObject>() {
            public boolean apply(JSONObject object) {
                String trustee = object.optString("Trustee");
                String place = object.optString("Auction_place_time");
                String address = object.optString("Address");
                String winningBid = object.optString("Winning_bid");
                boolean searchNotEmpty = !searchText.equals("");
                boolean isSpinnerSelected = ( spinner.getSelectedItem()!=null && !spinner.getSelectedItem().toString().equals("All"));
                boolean isPlaceSelected = ( txtAuctionPlace.getSelectedItem()!=null && !txtAuctionPlace.getSelectedItem().toString().equals("All"));
                if(searchNotEmpty && isSpinnerSelected && isPlaceSelected){
                    boolean result =((address.toLowerCase().contains(searchText) || winningBid.toLowerCase().contains(searchText)) &&
                            trustee.equals(spinner.getSelectedItem().toString()) && place.equals(txtAuctionPlace.getSelectedItem().toString()));
                            Log.e("Result",""+result);
                    return  result;
                }else if(searchNotEmpty && isSpinnerSelected){
                    boolean result =((address.toLowerCase().contains(searchText) || winningBid.toLowerCase().contains(searchText)) &&
                            trustee.equals(spinner.getSelectedItem().toString()));
                    return result;
                }else if(isSpinnerSelected && isPlaceSelected){
                    boolean result = (trustee.equals(spinner.getSelectedItem().toString()) && place.equals(txtAuctionPlace.getSelectedItem().toString()));
                    return  result;
                }else if(searchNotEmpty && isPlaceSelected){
                    boolean result = ((address.toLowerCase().contains(searchText) || winningBid.toLowerCase().contains(searchText)) && place.equals(txtAuctionPlace.getSelectedItem().toString()));
                    return  result;
                }else if(searchNotEmpty){
                    boolean result = (address.toLowerCase().contains(searchText) || winningBid.toLowerCase().contains(searchText));
                    return  result;
                }else if(isSpinnerSelected){
                    boolean result = trustee.equals(spinner.getSelectedItem().toString());
                    return  result;
                }else if(isPlaceSelected){
                    boolean result  = place.equals(txtAuctionPlace.getSelectedItem().toString());
                    return  result;
                }
                else
                return false;
            }
        };
        // Collections2.filter returns a live view over list, so the matches are copied into a new
        // ArrayList before being handed to the adapter.
        Collection filterResult = Collections2.filter(list,filterContract);
        if(filterResult.size() >0) {
            JSONObject[] matches = new JSONObject[filterResult.size()];
            filterResult.toArray(matches);
            filteredArray = new ArrayList<JSONObject>(Arrays.asList(matches));
            adapter.reloadData(filteredArray);
        }
        else {
            // With no matches the adapter is reloaded with an empty list rather than keeping the
            // previous results.
            filteredArray.clear();
            adapter.reloadData(filteredArray);
        }
    }


    public void loadData() {

    ProgressBar.showProgress(this);
    RequestParams params = new RequestParams();
    // The date sent is whatever dateTxt shows, in the yyyy-MM-dd form written by onCreate or the
    // date picker.
    params.add("date",dateTxt.getText().toString());
    params.add("UserID",AMA.User_ID);
    try {
        this.endpoint = URLEncoder.encode(this.endpoint, "UTF-8");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }
    // The search text is cleared so the newly loaded list is shown unfiltered by an old query.
    searchBox.setText("");
    API.post( this.endpoint, params, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    ProgressBar.hideProgress();
                    String result = new String(response);
                    // Both spinner source lists are emptied before parsing, so a parse error
                    // leaves them holding only what was added before the error.
                    arrayFilter.clear();
                    auctionPlaces.clear();
                    try {
                        System.out.println(result);
                        JSONObject jsnResponse = new JSONObject(result);
                        boolean status = jsnResponse.optBoolean("status");
                        if (status) {
                            JSONArray jsonArray = jsnResponse.getJSONArray("list");
                            AuctionFullActivity.this.list = AuctionFullActivity.getJsonObjectsList(jsonArray);
                            // A fresh adapter replaces the old one, and saveBidStatus reads from
                            // this new adapter from then on.
                            AuctionFullActivity.this.adapter = new AuctionListAdapter(AuctionFullActivity.this);
                            AuctionFullActivity.this.listAuction.setAdapter(AuctionFullActivity.this.adapter);
                            AuctionFullActivity.this.adapter.reloadData(AuctionFullActivity.this.list);
                            Log.e("user", result);
                            // Place entries provide Auction_place_time strings, the same key the
                            // filter compares against each record's place.
                            JSONArray places = jsnResponse.optJSONArray("auc_places");
                            for (int i = 0; i < places.length(); i++) {
                                JSONObject jsnPlace = places.optJSONObject(i);
                                auctionPlaces.add(jsnPlace.optString("Auction_place_time"));
                            }

                            // Trustee names come from the "name" field and are matched against
                            // each record's "Trustee" field. The "All" choice that filterArray
                            // treats as no filter must come from this server data, because none is
                            // added here.
                            for (int i = 0; i < jsnResponse.getJSONArray("trustee").length(); i++) {
                                arrayFilter.add(i, jsnResponse.getJSONArray("trustee").getJSONObject(i).getString("name"));
                            }
                            // The adapters are set only after their lists are filled, which makes
                            // the spinners show the new entries.
                            txtAuctionPlace.setAdapter(placeAdapter);
                            spinner.setAdapter(spinnerAdapter);
                            filterContainer.setVisibility(View.VISIBLE);
                        }else {
                            AuctionFullActivity.this.list.clear();
                            AuctionFullActivity.this.adapter.reloadData(AuctionFullActivity.this.list);
                            txtAuctionPlace.setAdapter(placeAdapter);
                            spinner.setAdapter(spinnerAdapter);
                            AMA.showAlert(AuctionFullActivity.this, jsnResponse.optString("msg"));
                            filterContainer.setVisibility(View.GONE);
                        }
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    ProgressBar.hideProgress();
                }
            });

}

    /**
     * For each property id in adapter.arrayColor, the chosen color is looked up in colorArray, and
     * that index selects the matching entry in the parallel statusArray. For example, arrayColor
     * {"17":"c2"} with colorArray [c1, c2] and statusArray [s1, s2] gives
     * {"prop_id":"17","property_status":"s2"}. Colors not found in colorArray are skipped.
     */
    void saveBidStatus(){
       if(adapter!=null){
           ArrayList<Map<String,String>> propertyStatus = new ArrayList<>();
           for(String key: adapter.arrayColor.keySet()) {
               String colorPosition = adapter.arrayColor.get(key);
               if(adapter.colorArray.contains(colorPosition)){
                   int position = adapter.colorArray.indexOf(colorPosition);
                   Map<String, String> propertyMap = new HashMap<>();
                   propertyMap.put("prop_id", key);
                   propertyMap.put("property_status",adapter.statusArray.get(position));
                   propertyStatus.add(propertyMap);
               }
           }
           // Nothing is posted when no property has a recognised color.
           if(propertyStatus.size()>0){
               // The list of maps becomes a JSON array of objects, sent as one string parameter
               // named "propertyStatus".
               JSONArray array = new JSONArray(propertyStatus);
               RequestParams params = new RequestParams();
               params.put("propertyStatus", array.toString());
               ProgressBar.showProgress(this);
               // Unlike loadData, the user id is passed as the third argument of API.post here
               // instead of as a request parameter.
               API.post("saveBidStatus", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                   @Override
                   public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                       ProgressBar.hideProgress();
                       JSONObject jsonObject = AMA.getJson(new String(response));
                       AMA.showAlert(AuctionFullActivity.this,jsonObject.optString("msg"));
                   }

                   @Override
                   public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                       ProgressBar.hideProgress();
                       AMA.showErrorRequestFailed(errorResponse,e);
                   }
               });
           }
       }
    }
}
