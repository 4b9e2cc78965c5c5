/*
 * Lists the user's properties from the "getuserproperties" endpoint one page at a time, with an
 * address search box and a status filter spinner. If the user has no properties yet, it shows a
 * grid of service tiles instead. onCreateView wires the views and loads page 1. loadProperties
 * sends the current search, the selected status id and the page number, cancelling any request
 * still running. On a successful response, showProperties builds the spinner once from
 * "filter_status" and then either replaces the list (page 1) or appends to it. The fields page and
 * isLoading are shared by scrolling, search and filter: search and filter changes reset page to 1,
 * and scrolling moves it forward only while no load is running.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.PictureApp.PictureApp;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.bidLive.BidLive;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.belvoria.prophawk.driveList.DriveList;
import com.belvoria.prophawk.propertyInfo.adapter.GetOllStatusAdapter;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.belvoria.prophawk.propertyInfo.adapter.PropertyListAdapter;
import com.belvoria.prophawk.rowdy_bid_live.RowdyBidLive;
import com.belvoria.prophawk.rowdy_drive_list.FlsDriveList;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own SearchView so each change in the query text triggers a reload from the
 * server.
 */
public class Search extends Fragment implements SearchView.OnQueryTextListener
      {
    View view;


    ListView mListView;
    SearchView mSearchView;
    ArrayList<HashMap<String,String>> menuArray=new ArrayList<>();
    PropertyListAdapter propertyListAdapter;
    GetOllStatusAdapter statusAdapter;
    /**
     * Set by loadProperties and cleared when a page is shown, when an empty first page arrives, or
     * when a request fails. While it is set, scrolling does not request another page.
     */
    boolean isLoading=false;
    /**
     * The page number starts at 1. Page 1 replaces the list contents, and higher pages are
     * appended.
     */
    int page=1;


    public Search() {
        // Required empty public constructor
    }
    Spinner filterSpinner;
    LinearLayout filterContainer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The add item opens the add-property form. The method returns false after handling it.
        if (id == R.id.action_add) {
            addProperty();
            return  false;
        }

        return super.onOptionsItemSelected(item);
    }

    GridAdapter gridAdapter;
    public static RelativeLayout progressBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        if(view==null) {

            // The view is built once and cached, so returning to this fragment keeps the list, the
            // scroll position and the loaded pages.
            view = inflater.inflate(R.layout.fragment_search, container, false);
            ((HomeActivity)getActivity()).setMysTitle("Acme Portfolio Builder");
            filterSpinner=(Spinner)view.findViewById(R.id.filter_spinner);
            filterContainer=(LinearLayout)view.findViewById(R.id.filter_container);
            mListView = (ListView) view.findViewById(R.id.listview);
            mSearchView = (SearchView) view.findViewById(R.id.searchView1);
            mSearchView.clearFocus();
            progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar);
            // Looks up the platform id of the SearchView's inner text field so its background and
            // text colour can be changed directly.
            int searchTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText textView = (EditText) mSearchView.findViewById(searchTextId);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.BLACK);


            mListView.setTextFilterEnabled(true);
            setupSearchView();

            view.findViewById(R.id.add_property).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addProperty();
                }
            });
            // Row clicks act only while the property list adapter is shown. The grid tiles are
            // handled by their own button listener.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListAdapter listAdapter = mListView.getAdapter();
                    if (listAdapter instanceof PropertyListAdapter) {
                        HashMap<String, String> hashMap = ((PropertyListAdapter) listAdapter).getItem(position);
                        launchPropertyDetails(hashMap.get("property_id"));
                    }
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {


                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        // While the grid adapter is shown, this cast throws and the empty catch
                        // ignores it, so no paging happens on the grid.
                        PropertyListAdapter adapter = (PropertyListAdapter) mListView.getAdapter();
                        if (adapter == null)
                            return;
                        if (adapter.getCount() == 0)
                            return;
                        // Load the next page once the end of the list is reached
                        if (firstVisibleItem + visibleItemCount > totalItemCount - 1) {
                            if (!isLoading) {
                                isLoading = true;
                                // The page is increased before the request is sent. onFailure
                                // takes it back, so the next scroll asks for the same page again.
                                page++;
                                // Passes the current query so the next page matches the same
                                // search.
                                loadProperties(mSearchView.getQuery().toString());
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            gridAdapter=new GridAdapter(getActivity(), items);
            gridAdapter.setCustomButtonListner(new GridAdapter.CustomButtonListener() {
                @Override
                public void onButtonClickListner(int position, View value,ImageView imageView) {
                    // Tiles are matched by their label text. "Other Services" and the first tile
                    // have no branch, so tapping them does nothing.
                    if(items[position].equals("Take Photos Of Properties You Own")) {
                        showAlert();
                    }

                    else if(items[position].equals("Add Property You Own")){
                        addProperty();
                    }

                    else if(items[position].equals("Auction Bids")){
                        ((HomeActivity)getActivity()).addFragment(new BidLive(),false);
                    }

                    else if(items[position].equals("Auction Drive List")){
                        ((HomeActivity)getActivity()).addFragment(new DriveList(),false);
                    }

                    else if(items[position].equals("Acme FLS Auction Bids")){
                        ((HomeActivity)getActivity()).addFragment(new RowdyBidLive(),false);
                    }
                    else if(items[position].equals("Acme FLS Drive List")){
                        ((HomeActivity)getActivity()).addFragment(new FlsDriveList(),false);
                    }

                }
            });

            // The first load sends no search text; at this point the spinner has no adapter, so no
            // status filter is sent either.
            loadProperties(null);
        }

        return view;
    }
    /**
     * The order here is the order of the grid tiles. The labels must match the strings compared in
     * the grid button listener exactly.
     */
    String[] items = new String[]{"Acme Texas Foreclosure", "Acme FLS Auction Bids", "Acme FLS Drive List", "Other Services","Add Property You Own", "Auction Bids","Auction Drive List",  "Take Photos Of Properties You Own"};



    void launchPropertyDetails(String propertyID){
        ((HomeActivity)getActivity()).addFragment(PropertyDetails.newInstance(propertyID),false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard whenever the fragment comes back to the front.
        if(getView()!=null) {
            ((HomeActivity)getActivity()).hidekeyboard(getView());

        }
    }

    private void setupSearchView() {
        // Keeps the search field always expanded instead of collapsing it to an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);

        mSearchView.setQueryHint("Properties you own");

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any change to the query restarts at page 1, so the response replaces the list rather
        // than being appended to it.
        page=1;
        if (TextUtils.isEmpty(newText)) {

            if (filter != null) {
                filter.filter(null);
                mListView.setAdapter(statusAdapter);
            }
            // Clearing the text reloads the list without an address filter.
            loadProperties(null);
        } else {

            if (filter != null) {
                filter.filter(newText);
            }
            Log.e("TEXT",newText);
            // A request is sent on every keystroke. loadProperties cancels the previous request if
            // it has not finished, so typing quickly does not pile up responses.
            loadProperties(newText);

        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; results are
        // already loaded as the text changes.
        return false;
    }

    /**
     * Counts spinner selection events, so the first one, fired when the adapter is set, can be
     * told apart from a real user choice.
     */
    int userIsInteracting=0;

    void showProperties(JSONObject jsonObject) {
        // The "info" array holds the property rows for this page.
        JSONArray array = jsonObject.optJSONArray("info");


        // The spinner is built only from the first successful response, which keeps the user's
        // choice across later pages and searches.
        if(filterSpinner.getAdapter() ==null) {
            JSONArray filterStatus = jsonObject.optJSONArray("filter_status");
            Type typeOfDrop = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            ArrayList<HashMap<String, String>> filterArray = new Gson().fromJson(filterStatus.toString(), typeOfDrop);

            // An "All" entry with a null id is put at position 0. Selecting it makes
            // loadProperties send no status_filter.
            HashMap<String,String> map=new HashMap<>();
            map.put("name","All");
            map.put("id",null);
            filterArray.add(0,map);

            SpinnerAdapter filterAdapter = new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, filterArray, 0);
            filterSpinner.setAdapter(filterAdapter);

            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Ignore the initial selection made when the adapter is set
                    if(userIsInteracting==0)
                    {
                        userIsInteracting++;
                        return;
                    }
                    SpinnerAdapter adapter= (SpinnerAdapter) filterSpinner.getAdapter();
                    String itemId=adapter.getSelectedItemID(position);
                    // A real selection filters the loaded rows by status name at once, then
                    // reloads page 1 from the server with the chosen status id and the current
                    // query.
                    if(adapter!=null && propertyFilter!=null) {
                        if(itemId!=null)
                        propertyFilter.filter(adapter.getSelectedItemName(position));
                        else
                            propertyFilter.filter(null);
                        propertyListAdapter.notifyDataSetChanged();
                        page=1;
                        loadProperties(mSearchView.getQuery().toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        // Each row becomes a map of string fields, such as "property_id".
        List<HashMap<String, String>> pList = new Gson().fromJson(array.toString(), new TypeToken<List<HashMap<String, String>>>() {}.getType());
        if (pList == null) {
            return;
        }
        // Page 1 creates a new adapter, row listener and filter. Later pages add their rows to the
        // existing adapter.
        if(page==1) {
            propertyListAdapter = new PropertyListAdapter(getActivity(), pList);
            mListView.setAdapter(propertyListAdapter);
            // The row button opens the picture screen for that property, passing the "Property"
            // label and the "savePictureAPI" endpoint name.
            propertyListAdapter.clickListener=new PropertyListAdapter.PropertyItemClickListener() {
                @Override
                public void selectedItem(int position, HashMap<String, String> pItem) {
                    ((HomeActivity)getActivity()).addFragment(PictureApp.newInstance(pItem.get("property_id"),
                            "Property", "savePictureAPI"), false);
                }
            };
            propertyFilter=propertyListAdapter.getFilter();
        }
        else {
            propertyListAdapter.updateDataSet(pList);
        }
        // Clearing the flag lets the scroll listener ask for the next page.
        isLoading = false;
    }
    Filter filter,propertyFilter;
    RequestHandle requestHandle = null;
    void loadProperties(String search) {
        isLoading = true;


        // Only the newest request may deliver a response, so an older page or an older query
        // cannot overwrite newer results.
        if (requestHandle != null && !requestHandle.isFinished())
            requestHandle.cancel(true);

        RequestParams params=new RequestParams();
        SpinnerAdapter filterAdapter=(SpinnerAdapter)filterSpinner.getAdapter();
        if(filterAdapter!=null) {
            // The id of the selected status. The "All" entry gives null, and then no status filter
            // is sent.
            String selected=  filterAdapter.getSelectedItemID(filterSpinner.getSelectedItemPosition());
            if(selected!=null )
                params.put("status_filter",selected);
        }
        if(search!=null && !search.isEmpty())
            params.put("property_address_filter",search);

        params.put("page",page);


        requestHandle=API.post("getuserproperties", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                System.out.println(jsonObject);
                // A response with status true shows the filter bar and passes the rows to
                // showProperties.
                if (jsonObject.optBoolean("status")) {
                    filterContainer.setVisibility(View.VISIBLE);
                    showProperties(jsonObject);
                }
                else{
                    // No list has been loaded yet, which means the user has no properties, so the
                    // service tile grid is shown and the filter bar is hidden.
                    if (propertyListAdapter == null) {
                        filterContainer.setVisibility(View.GONE);
                        mListView.setAdapter(gridAdapter);
                    }
                    // a new search or filter that matches nothing shows no rows
                    else if (page == 1) {
                        // When a later page comes back with status false, nothing here runs and
                        // isLoading stays set. Scrolling then stops asking for pages until a new
                        // search or filter reload succeeds.
                        mListView.setAdapter(propertyListAdapter = new PropertyListAdapter(getActivity(), new ArrayList<HashMap<String, String>>()));
                        isLoading = false;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reports the failure, then rolls the page back so a later scroll can retry it.
                AMA.showErrorRequestFailed(responseBody, error);
                // the page was not loaded: the next scroll asks for it again
                if (page > 1)
                    page--;
                isLoading = false;
            }


        });

    }






   /**
    * Prompts the user to add a property first; the positive button opens the same form as the add
    * action.
    */
   void showAlert(){
       final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
       alertDialog.setMessage("To get started, load up a property you own").setIcon(R.mipmap.ic_launcher)
               .setPositiveButton("Add Property You Own", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       addProperty();
                   }
               }).setNegativeButton("Cancel", null).show();

   }

    /**
     * Pushes the add-property form through the host activity; the false flag is the same one every
     * other screen opened here passes.
     */
    void addProperty(){
        AddPropertyFragment addPropertyFragment = new AddPropertyFragment();
        ((HomeActivity)getActivity()).addFragment(addPropertyFragment, false);
    }

}
