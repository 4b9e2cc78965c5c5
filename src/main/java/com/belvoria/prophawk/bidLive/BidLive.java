/*
 * Lists the bids of a chosen auction on a chosen date, with a trustee filter and a text search. On
 * creation it loads the auction names into dropDown. The search button runs loadResult, which
 * sends date, auction and optional trustee to "bidList", shows the rows through Adapter, keeps its
 * Filter, and rebuilds the trustee spinner from the reply. The trustee spinner and the search
 * query both drive that one filter, and each resets the other. Tapping a row opens BidInfo for it,
 * and the search text is saved in onPause and put back in onResume.
 */
package com.belvoria.prophawk.bidLive;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.bidLive.bidAdapter.Adapter;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidLive extends Fragment implements View.OnClickListener {
    View view;
    Spinner dropDown;
    /**
     * Auction names in the same order as dropDownList, so one spinner position indexes both lists.
     */
    ArrayList<String> arrayDropDown;
    ArrayList<HashMap<String,String>> dropDownList;

    ListView listView;
    EditText date;

    /**
     * Trustee entries with "id" and "name" for the trustee spinner. The server's list replaces it
     * after each load.
     */
    ArrayList<HashMap<String,String>> trusteeArray=null;

    /**
     * The auction the shown rows were loaded for; null when the search ran without one.
     */
    HashMap<String,String> loadedAuction;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once per fragment instance. Returning from BidInfo keeps the
        // loaded list and selections.
        if (view==null) {
            view = inflater.inflate(R.layout.fragment_bid_live, container, false);
            ((HomeActivity)getActivity()).setMysTitle("Bid Live");

            dropDown = (Spinner) view.findViewById(R.id.spinner);
            date = (EditText) view.findViewById(R.id.date);



            // The date field starts with AMA.getDate(null) and opens a date picker when tapped,
            // through onClick.
            date.setText(AMA.getDate(null));
            date.setOnClickListener(this);


            // Placeholder "All" entry with an empty id. An empty id makes loadResult send no
            // trustee parameter.
            trusteeArray=new ArrayList<>();
            HashMap<String,String> mp=new HashMap<>();
            mp.put("id","");
            mp.put("name","All");
            trusteeArray.add(mp);

            trusteeSpinner= (Spinner) view.findViewById(R.id.type);
            setSpinAdapter();
            trusteeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // "All" set back by a typed query leaves the query's filter in place.
                    if (position==0&&searchView!=null&&searchView.getQuery().length()>0)
                        return;
                    // Collapses the search view so a typed query and the trustee choice do not
                    // appear to apply together.
                    if (searchView!=null) {
                        searchView.clearFocus();
                        searchView.setIconified(true);
                    }

                    // The filter stays null until the first load completes. The selected trustee
                    // id is passed as the filter constraint.
                    if (filter!=null)
                        filter.filter(spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()));

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



            listView = (ListView) view.findViewById(R.id.listview);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    Adapter adapter= (Adapter) listView.getAdapter();
                    // getView(i, null, null) builds a fresh row view for BidInfo's header, because
                    // the row on screen still belongs to the ListView. A view can have only one
                    // parent.
                    BidInfo info = BidInfo.newInstance(adapter.getItem(i).get("ID"),listView.getAdapter().getView(i,null,null));
                    // The auction the rows were loaded for becomes BidInfo.info, which supplies
                    // Table_Name and ID to its requests.
                    info.info=loadedAuction;

                    ((HomeActivity)getActivity()).addFragment(info, false);

                }
            });

            View ripple_button = view.findViewById(R.id.ripple_login);
            ripple_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadResult();
                }
            });

            // The auction list is fetched once per view creation.
            loadDropDown();
        }
        return view;
    }

    /**
     * On status true it parses "list" into maps and fills dropDown with their "Auction_Name"
     * values. Otherwise it shows the reply's "msg". No progress spinner is shown for this call.
     */
    void loadDropDown(){
        API.post("getauctionlist", new RequestParams(),AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject object = AMA.getJson(new String(bytes));
                if (object.optBoolean("status")) {
                    dropDownList= new Gson().fromJson(object.optJSONArray("list").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    arrayDropDown=new ArrayList<>();
                    for (HashMap<String,String> mp:dropDownList){
                        arrayDropDown.add(mp.get("Auction_Name"));
                    }
                    ArrayAdapter<String> adapter=new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_dropdown_item,arrayDropDown);
                    dropDown.setAdapter(adapter);
                }else{
                    AMA.showAlert(getActivity(),object.optString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                AMA.showErrorRequestFailed(bytes,throwable);
            }
        });

    }


    /**
     * Sends the date, the selected auction and an optional trustee to "bidList". The reply
     * replaces the list adapter, the filter and the trustee spinner.
     */
    void loadResult(){

        ProgressBar.showProgress(getActivity());

        RequestParams params=new RequestParams();
        params.put("date",date.getText().toString());

        if (trusteeArray!=null&&spinnerAdapter!=null) {
            // The trustee is sent only when a real entry is selected. The spinner is then moved
            // back to "All".
            if (!spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()).equals("")) {
                params.put("trustee", spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()));
                trusteeSpinner.setSelection(0);
            }
        }

        // Reads the auction at dropDown's position; before loadDropDown has filled dropDownList,
        // or with no auction selected, the search goes without one.
        final HashMap<String,String> selectedItem = dropDownList==null||dropDown.getSelectedItemPosition()<0 ? null : dropDownList.get(dropDown.getSelectedItemPosition());
        if (selectedItem!=null){
                params.put("Table_Name",selectedItem.get("Table_Name"));
                params.put("auction_type",selectedItem.get("ID"));
            }

        API.get("bidList",params,AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                try {
                    JSONObject object = AMA.getJson(new String(bytes));
                    if (object.optBoolean("status")) {
                        JSONArray array = object.optJSONArray("list");

                        ArrayList<HashMap<String, String>> resultList = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());
                        Log.e("bid live", array.toString());
                        Adapter arrayAdapter = new Adapter(getActivity(), resultList);
                        listView.setAdapter(arrayAdapter);
                        filter = arrayAdapter.getFilter();
                        loadedAuction = selectedItem;

                    } else {
                        // A reply with status false still installs an empty adapter, which clears
                        // the previous results and keeps a usable filter.
                        ArrayList<HashMap<String, String>> array=new ArrayList<>();
                        Adapter arrayAdapter = new Adapter(getActivity(), array);
                        listView.setAdapter(arrayAdapter);
                        filter = arrayAdapter.getFilter();
                    }

                    // The trustee list is reloaded in both branches. If the reply has no "trustee"
                    // array, the exception is caught below and the old spinner stays.
                    trusteeArray= new Gson().fromJson(object.optJSONArray("trustee").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    setSpinAdapter();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure only the spinner is hidden, and the current list stays as it was.
                ProgressBar.hideProgress();
            }
        });

    }

    SpinnerAdapter spinnerAdapter;
    /**
     * Each call creates a new adapter over trusteeArray, so the trustee spinner starts again at
     * its first entry.
     */
    void setSpinAdapter(){
        spinnerAdapter = new SpinnerAdapter(getActivity() , R.layout.spinnerdrop_down,trusteeArray , R.drawable.person);
        trusteeSpinner.setAdapter(spinnerAdapter);
    }

    Spinner trusteeSpinner;
    @Override
    public void onClick(View view) {

        if (view.getId()==date.getId()){
            AMA.showdatepicker(date,getActivity());
        }

    }


    private SearchView.OnQueryTextListener queryTextListener;
    private SearchView searchView;
    Filter filter;



    /**
     * Turns on the options menu and builds the query listener. Each change to the text filters the
     * list by that text, and a non-empty text first moves the trustee spinner to its first entry.
     * Submit is consumed and does nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (filter != null) {

                    // The query cleared by picking a trustee keeps that trustee.
                    if (!newText.isEmpty())
                        trusteeSpinner.setSelection(0);
                    filter.filter(newText);
                }
                return true;
            }
        };
    }


    /**
     * Expanding the search clears the activity title. Closing it restores "Bid Live" and removes
     * the text filter.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (item != null)
            searchView = (SearchView) item.getActionView();

        if (searchView != null) {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    ((HomeActivity) getActivity()).setMysTitle("Bid Live");
                    if (filter != null) {
                        filter.filter("");
                    }
                    // Returning false lets the SearchView perform its default close.
                    return false;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeActivity)getActivity()).setMysTitle("");
                }
            });
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Returning false for the search item leaves the SearchView to expand itself.
                return false;
            default:
                break;
        }
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts a query saved in onPause back into the search view and expands it. This runs through
     * post so it happens after the view is ready, and the saved value is cleared so it is restored
     * once.
     */
    public void onResume() {
        super.onResume();
        if (searchValue!=null){
            if (searchView!=null) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchValue,false);
                        searchView.setIconified(false);
                        searchValue=null;
                    }
                });
            }else{
                Log.e("","Search view null");
            }
        }else{
            Log.e("","Seach value null");
        }
    }

    String searchValue=null;

    /**
     * Stores the current query, keeping an empty query as null so onResume has nothing to restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Before the options menu is built there is no search view and nothing to keep.
        searchValue=searchView==null ? null : searchView.getQuery().toString();
        if (searchValue!=null&&searchValue.isEmpty())
            searchValue=null;
    }
}
