/*
 * Shows a paged list of live auction properties, filtered by the counties and months the user
 * picks, a favorites checkbox and a search query. On first creation it fetches the county and
 * month choices once. Tapping either text field opens a picker fragment that reports back through
 * searchResult, which stores the selection, rewrites both field texts and reloads from page one.
 * loadResult posts the selections, page and query, and showProperties either replaces the list on
 * page one or appends later pages. Tapping a row opens a detail fragment that can push updated bid
 * values back through refreshInfo.
 */
package com.belvoria.prophawk.rowdy_bid_live;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.interfaces.BidLiveInterface;
import com.belvoria.prophawk.interfaces.SearchResultCallBack;
import com.belvoria.prophawk.rowdy_bid_live.bidAdapter.Adapter;
import com.belvoria.prophawk.rowdy_drive_list.SearchValueFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RowdyBidLive extends Fragment implements View.OnClickListener, SearchResultCallBack, BidLiveInterface {

    View view;
    ListView listView;
    EditText monthEditText;
    EditText property;
    CheckBox checkBox;
    /**
     * Rows currently shown. Page 1 replaces this list, later pages append to it, and refreshInfo
     * indexes it by the tapped position.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * County choices from getflscounty. This stays null until that request succeeds, which is why
     * onClick checks it before opening the picker.
     */
    ArrayList<HashMap<String, String>> dropDownList;

    /**
     * 1-based page sent to the server. loadDataFromAPI resets it, the scroll listener raises it,
     * and a failed next-page request lowers it again.
     */
    int page = 1;
    /**
     * Set when scrolling starts a next-page request. It blocks further page requests until
     * showProperties gets a batch of 20 or more rows, or until a next-page request fails.
     */
    boolean isLoading = false;
    /**
     * Position of the last tapped row, read later by refreshInfo.
     */
    int selectedProperty = 0;

    /**
     * Counties chosen in the picker. While this list is empty, loadResult sends no request.
     */
    ArrayList<HashMap<String, String>> selectedDropDownList = new ArrayList<>();
    ArrayList<HashMap<String, String>> monthDropDownList;
    ArrayList<HashMap<String, String>> selectedMonthDropDownList = new ArrayList<>();

    /**
     * Each key serves two purposes: it is the field shown for an entry, and it is the keyName
     * handed to the picker, which searchResult compares to tell which selection came back.
     */
    final String COUNTY_KEY = "CountyName";
    final String DATE_KEY = "Display";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((HomeActivity) getActivity()).setMysTitle("Roddy Live TX Auctions");

        // The inflated view is kept across onCreateView calls. Returning from a child fragment
        // reuses the same list, selections and listeners, and the drop-downs are not fetched
        // again.
        if (view == null) {

            view = inflater.inflate(R.layout.fls_bid_live, container, false);

            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Toggling favorites restarts the list from page 1.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadDataFromAPI();
                }
            });

            monthEditText = (EditText) view.findViewById(R.id.month_spinner);
            monthEditText.setOnClickListener(this);

            property = (EditText) view.findViewById(R.id.property);
            property.setOnClickListener(this);
            listView = (ListView) view.findViewById(R.id.listview);

            // Open the bid info of the clicked property
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedProperty = i;
                    // The row id comes from the adapter item, and a fresh row view built by
                    // getView without a recycled view is passed along with it.
                    RowdyBidInfo bidInfoFragment = RowdyBidInfo.newInstance(((Adapter)listView.getAdapter()).getItem(i).get("id"), listView.getAdapter().getView(i, null, null));
                    // With no county chosen, the first county from the drop-down is used; with
                    // several chosen, only the first one is passed.
                    HashMap<String, String> info = dropDownList.get(0);

                    if (selectedDropDownList.size()>0) {
                        info = selectedDropDownList.get(0);
                    }
                    // These puts change the shared map itself, so the table name and auction type
                    // stay on that entry in dropDownList or in the selection. auction_type copies
                    // the entry's Code.
                    info.put("Table_Name", "fls_auctions");
                    info.put("auction_type", info.get("Code"));
                    bidInfoFragment.info = info;
                    // This back-reference lets the detail screen call refreshInfo.
                    bidInfoFragment.bidLive = RowdyBidLive.this;
                    ((HomeActivity) getActivity()).addFragment(bidInfoFragment, false);
                }
            });

            // Load the next page when the end of the list is reached
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        android.widget.Adapter adapter = listView.getAdapter();

                        if (adapter == null) {
                            return;
                        }
                        if (adapter.getCount() == 0) {
                            return;
                        }
                        // True once the last row is visible. With 20 rows, first 15 and 5 visible
                        // gives 20 > 19 and loads; first 14 gives 19 > 19 and does not.
                        if (firstVisibleItem + visibleItemCount > totalItemCount - 1) {
                            // A page request is already pending, so this scroll event is ignored.
                            if (isLoading) {

                            } else {
                                isLoading = true;
                                page++;
                                loadResult();
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // Called only inside the first-inflate branch, so the choices are fetched once per
            // fragment instance.
            loadDropDown();
        }
        return view;
    }

    void loadDropDown() {
        API.post("getflscounty", new RequestParams(), AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                System.err.println("getflscounty" + new String(response));
                JSONObject obj = AMA.getJson(new String(response));
                // When status is false, the server's msg is shown and both choice lists stay as
                // they were.
                if (obj.optBoolean("status")) {
                    Gson gson = new Gson();
                    JSONArray array = obj.optJSONArray("data");
                    // Each county entry becomes a string map. CountyName is displayed, and Code is
                    // sent as countycode and copied to auction_type.
                    dropDownList = gson.fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());

                    // Month entries show their Display value and send their Value as monthyear.
                    array = obj.optJSONArray("monthdate");
                    monthDropDownList = gson.fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());


                } else {
                    AMA.showAlert(getActivity(), obj.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                AMA.showErrorRequestFailed(errorResponse, error);
            }
        });
    }

    void loadResult() {

        // No request is made until at least one county and one month are chosen.
        if (selectedDropDownList.size() == 0) {
            return;
        } else if (selectedMonthDropDownList.size() == 0) {
            return;
        }

        RequestParams params = new RequestParams();
        for (int i = 0; i < selectedDropDownList.size(); i++) {
            // Indexed keys carry the list, so two counties are sent as countycode[0] and
            // countycode[1].
            params.put("countycode[" + i + "]", selectedDropDownList.get(i).get("Code"));
        }

        for (int i = 0; i < selectedMonthDropDownList.size(); i++) {
            params.put("monthyear[" + i + "]", selectedMonthDropDownList.get(i).get("Value"));
        }

        params.put("favorite", checkBox.isChecked() ? 1 : 0);
        params.put("page", page);

        // search_filter is sent only for a non-empty query. The progress dialog shows only when
        // there is no query, so reloads triggered by typing run without it.
        if (searchValue != null && searchValue.length() > 0) {
            params.put("search_filter", searchValue);
        } else if (searchValue == null) {
            ProgressBar.showProgress(getActivity());
        }

        // The earlier request's handle goes to API.cancelRunningRequest first, and the new handle
        // is stored in apiRequest so the next call can do the same.
        API.cancelRunningRequest(apiRequest);
        apiRequest = API.post("flsbidlivenew", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Hide progress dialog
                ProgressBar.hideProgress();
                try {
                    JSONObject obj = AMA.getJson(new String(response));
                    if (obj.optBoolean("status")) {
                        showProperties(obj);
                    } else {
                        // A false status on page 1 means no results: an empty adapter clears the
                        // list and filter points at it. On later pages the rows stay and isLoading
                        // stays set, so no more pages are requested.
                        if (page == 1) {
                            ArrayList<HashMap<String, String>> list = new ArrayList<>();
                            Adapter listAdapter = new Adapter(getActivity(), list);
                            listView.setAdapter(listAdapter);
                            filter = listAdapter.getFilter();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Hide progress dialog
                ProgressBar.hideProgress();
                // Step back from the failed next page so the next scroll asks for it again
                if (page > 1) {
                    page--;
                    isLoading = false;
                }
            }
        });

    }

    /**
     * Rebuilds both field texts from the current selections. Two chosen counties, for example,
     * show as their CountyName values joined by a comma and a space.
     */
    void updatePropertyText() {

        ArrayList<String> list = new ArrayList<>();
        for (HashMap<String, String> map : selectedDropDownList) {
            list.add(map.get(COUNTY_KEY));
        }
        property.setText(StringUtils.join(list, ", "));

        ArrayList<String> list1 = new ArrayList<String>();
        for (HashMap<String, String> map : selectedMonthDropDownList) {
            list1.add(map.get(DATE_KEY));
        }
        monthEditText.setText(StringUtils.join(list1, ", "));
    }

    @Override
    public void searchResult(ArrayList<HashMap<String, String>> selectedList, String key) {
        if (selectedList != null) {
            if (key.equals(COUNTY_KEY)) {
                selectedDropDownList = selectedList;
            } else {
                selectedMonthDropDownList = selectedList;
            }
            updatePropertyText();
            loadDataFromAPI();
        }
    }

    private void loadDataFromAPI() {
        // Resetting to page 1 makes showProperties replace the rows instead of appending to them.
        page = 1;
        loadResult();
    }

    @Override
    public void onClick(View view) {
        
        // A new picker is built on each click. It opens only if the matching choices have loaded;
        // otherwise the click does nothing.
        SearchValueFragment fragment = new SearchValueFragment();
        fragment.resultCallBack = this;
        if (view.getId() == R.id.property && dropDownList != null) {
            fragment.list = dropDownList;
            fragment.keyName = COUNTY_KEY;
            ((HomeActivity) getActivity()).addFragment(fragment, false);

        } else if (view.getId() == R.id.month_spinner && monthDropDownList != null) {
            fragment.list = monthDropDownList;
            fragment.keyName = DATE_KEY;
            ((HomeActivity) getActivity()).addFragment(fragment, false);

        }
    }

    void showProperties(JSONObject obj) {
        JSONArray array = obj.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<HashMap<String, String>> tempList = gson.fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType());

        // A null parse result leaves the current rows and isLoading untouched.
        if (tempList == null) {
            return;
        }
        // Page 1 builds a new adapter over the new list. Later pages add rows to list, which the
        // page-1 adapter was built with, and then notify it.
        if (page == 1) {
            list = tempList;
            adapter = new Adapter(getActivity(), list);
            listView.setAdapter(adapter);
        } else {

            listView.getChildAt(0).getTop();
            list.addAll(tempList);
            adapter.notifyDataSetChanged();

        }
        // filter is refreshed so that closing the search clears the filter on the adapter now
        // shown.
        filter = adapter.getFilter();
        // A full batch reopens paging. For example, 20 rows let the next scroll load page 2, while
        // 12 rows leave isLoading set and end paging.
        if (tempList.size() >= 20) {
            isLoading = false;
        }
    }

    Adapter adapter;
    Filter filter;
    String searchValue;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void loadRecordsInUIThread() {
        // Timer tasks run on the Timer's own thread, so the reload is moved onto the UI thread
        // because it touches views.
        getActivity().runOnUiThread(() -> loadDataFromAPI());
    }

    /**
     * Replaced on each keystroke and cancelled in onDestroy.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // Closing the search restores the title and clears the local filter with empty text.
            // It neither resets searchValue nor reloads the list.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    (
                            (HomeActivity) getActivity()).setMysTitle("Roddy Live TX Auctions");
                    if (filter != null) {
                        filter.filter("");
                    }
                    return false;
                }
            });

            // Opening the search field blanks the title; closing it puts the title back.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (
                            (HomeActivity) getActivity()).setMysTitle("");
                }
            });

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            searchValue = s;
            // An empty query is stored as null, so loadResult omits search_filter and shows the
            // progress dialog.
            if (s != null && s.isEmpty()) {
                searchValue = null;
            }

            // Restart the delay so a reload only runs after typing pauses
            timer.cancel();
            timer = new Timer();
            // 100 ms delay. Letters typed 50 ms apart keep cancelling the task, so only one reload
            // runs, 100 ms after the last letter.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadRecordsInUIThread();
                }
            }, 100);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting reloads from page 1 at once, with the text as typed.
            searchValue = s;
            loadDataFromAPI();
            return true;
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Returning false leaves the search item to its action view. Any other item
            // re-attaches the query listener and falls through to the default handling.
            case R.id.action_search:
                return false;

        }
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the query saved in onPause. post defers the change until the SearchView is
        // ready; setQuery with false does not submit it, and setIconified(false) expands the
        // field.
        if (searchValue != null) {
            if (searchView != null) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchValue, false);
                        searchView.setIconified(false);
                    }
                });
            } else {
                Log.e("", "Search view null");
            }
        } else {
            Log.e("", "Seach value null");
        }
    }

    private RequestHandle apiRequest = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops any pending delayed reload.
        timer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The query is saved so onResume can put it back. An empty query becomes null, as in the
        // query listener.
        searchValue = searchView.getQuery().toString();
        if (searchValue != null && searchValue.isEmpty()) {
            searchValue = null;
        }
    }

    @Override
    public void refreshInfo(JSONObject obj) {
        // Updates the row at the remembered tap position with the detail screen's values:
        // sales_price goes to OB, max_bid to MB and rental_bid to rentalbid. The adapter is then
        // notified so the row redraws.
        HashMap<String, String> map = list.get(selectedProperty);
        if (map != null) {
            map.put("OB", obj.optString("sales_price"));
            map.put("MB", obj.optString("max_bid"));
            map.put("rentalbid", obj.optString("rental_bid"));
            adapter.notifyDataSetChanged();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
