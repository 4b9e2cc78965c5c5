/*
 * Runs the drive-list screen. It loads county and month choices, lets the user pick them in
 * `SearchValueFragment`, and posts the picks as a paged query whose rows feed a list page and a
 * map page inside a `ViewPager`. `searchResult`, the favorite checkbox, the current/completed
 * buttons and search submit all reset `page` to 1 and call `loadDrivelist`. `onPageRichEnd` moves
 * to the next page instead. `showProperties` replaces the accumulated `list` on page 1 and appends
 * on later pages, then pushes it to both children. The search text lives in `searchValue`, which
 * is carried across pause and resume.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.app.SearchManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.Utils.UtilLocation;
import com.belvoria.prophawk.interfaces.Pagination;
import com.belvoria.prophawk.interfaces.SearchResultCallBack;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FlsDriveList extends Fragment implements View.OnClickListener, Pagination, SearchResultCallBack {

    /**
     * These keys read the display text from each option map. `onClick` and `searchResult` also use
     * them to tell which selection is being edited.
     */
    final String COUNTY_KEY = "CountyName", DATE_KEY = "Display";

    /**
     * The selections start empty, so `loadDrivelist` sends nothing until at least one county and
     * one month are picked.
     */
    ArrayList<HashMap<String, String>> selectedDropDownList = new ArrayList<>(), selectedMonthDropDownList = new ArrayList<>();
    ArrayList<HashMap<String, String>> dropDownList, monthDropDownList;
    /**
     * Pages are 1-based: page 1 replaces the shown rows, and higher pages append to them.
     */
    int page = 1;
    View view;
    FLSDriveListMapView driveListMapView;
    FLSDriveListView driveListView;
    /**
     * Rows accumulated over all loaded pages; the list and map children both receive this same
     * list.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * The length gives the pager's page count (2), and the entries are the page titles.
     */
    String[] array = new String[]{"List", "Map"};
    EditText property, monthEditText;
    Button buttonOne, buttonTwo;
    TextView listBtn, mapBtn;
    ViewPager pager;
    /**
     * Handle of the latest drive-list request, kept so a new load can cancel it while it is still
     * running.
     */
    private RequestHandle request;
    ViewPagerAdapter adapter;
    public boolean isAdmin = false;
    CheckBox checkBox;
    /**
     * Selects `"completed"` when true and `"current"` when false for the request's `completed`
     * parameter.
     */
    Boolean isCompletedPress = false;

    public FlsDriveList() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((HomeActivity) getActivity()).setMysTitle("Drive List");
        setHasOptionsMenu(true);
        // Together with `setRetainInstance(true)`, caching the view means the children, listeners
        // and dropdown load are created once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fls_drive_list, container, false);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            // Toggling favorites restarts paging from page 1.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    page = 1;
                    loadDrivelist();
                }
            });
            pager = (ViewPager) view.findViewById(R.id.pager);
            listBtn = (TextView) view.findViewById(R.id.listBtn);
            buttonOne = (Button) view.findViewById(R.id.btn);
            buttonTwo = (Button) view.findViewById(R.id.btnTwo);
            mapBtn = (TextView) view.findViewById(R.id.mapBtn);
            monthEditText = (EditText) view.findViewById(R.id.month_spinner);
            monthEditText.setOnClickListener(this);
            property = (EditText) view.findViewById(R.id.property);
            property.setOnClickListener(this);
            // The option lists arrive asynchronously. Until they do, `dropDownList` and
            // `monthDropDownList` stay `null` and tapping the fields does nothing.
            loadDropDown();

            driveListView = new FLSDriveListView();
            // This link routes the list child's bottom-of-scroll event to `onPageRichEnd` here.
            driveListView.pagination = this;
            driveListMapView = new FLSDriveListMapView();
            // The admin flag is copied into the children once, so it has to be set before this
            // runs to reach them.
            driveListView.isAdmin = driveListMapView.isAdmin = isAdmin;
            setAdapter();

            buttonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to current entries and restarts at page 1; the chosen button gets
                    // the accent color.
                    isCompletedPress = false;
                    page = 1;
                    loadDrivelist();
                    buttonOne.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    buttonTwo.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            });

            buttonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to completed entries and restarts at page 1.
                    isCompletedPress = true;
                    page = 1;
                    loadDrivelist();
                    buttonOne.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    buttonTwo.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
            });
            listBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page 0 is the list and page 1 is the map, matching
                    // `ViewPagerAdapter.getItem`.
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

    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }

    void loadDropDown() {
        // On success, the response's `"data"` and `"monthdate"` arrays are parsed into lists of
        // string maps for the two pickers. If `status` is false, its `msg` is shown instead.
        API.post("getflscounty", new RequestParams(), AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                System.err.println("getflscounty" + new String(bytes));
                JSONObject object = AMA.getJson(new String(bytes));
                if (object.optBoolean("status")) {
                    Gson gson = new Gson();
                    dropDownList = gson.fromJson(object.optJSONArray("data").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    monthDropDownList = gson.fromJson(object.optJSONArray("monthdate").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                }else {

                    AMA.showAlert(getActivity(),object.optString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                AMA.showErrorRequestFailed(bytes, throwable);
            }
        });
    }

    void loadDrivelist() {
        // Both a county and a month selection are required; otherwise no request is made.
        if (selectedDropDownList.size() == 0 || selectedMonthDropDownList.size()==0) return;
        // An earlier request that is still running is cancelled before this one starts.
        if (request != null && !request.isCancelled() && !request.isFinished()) {
            request.cancel(true);
        }

        RequestParams params = new RequestParams();
        // Each selection is sent under an indexed key. For example, two counties become
        // `countycode[0]` and `countycode[1]`, holding their `"Code"` values; months use `"Value"`
        // the same way.
        for (int i = 0; i < selectedDropDownList.size(); i++) {
            params.put("countycode[" + i + "]", selectedDropDownList.get(i).get("Code"));
        }
        for (int i = 0; i < selectedMonthDropDownList.size(); i++) {
            params.put("monthyear[" + i + "]", selectedMonthDropDownList.get(i).get("Value"));
        }
        // 1 when the favorite box is checked, else 0.
        params.put("favorite", checkBox.isChecked() ? 1 : 0);
        params.put("page", page);
        if(isCompletedPress){
            params.put("completed", "completed");
        }
        else {
            params.put("completed", "current");
        }
        // User coordinates are added only when a last known location is available.
        Location loc = UtilLocation.getLastKnownLoaction(false, getActivity());
        if (loc != null) {
            params.put("ulat", loc.getLatitude());
            params.put("ulng", loc.getLongitude());
        }
        // A search filter is sent only for non-empty search text.
        if(searchValue != null && searchValue.length() > 0){
            params.put("search_filter",searchValue);
        }
        ProgressBar.showProgress(getActivity());
        // `isAdmin` chooses between the admin endpoint and the regular one.
        request = API.post(isAdmin ? "getadminDriveListflsauctions" : "getDriveListflsauctionsnew", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                JSONObject object = AMA.getJson(new String(bytes));
                // The whole response object is stored on both children; the list child passes it
                // on to `BidDetail`.
                driveListMapView.stripeDetails = object;
                driveListView.stripeDetails  = object;
                if (object.optBoolean("status")) {
                    showProperties(object);
                }else {
                    // A failed status only clears both children and alerts on page 1. On later
                    // pages the shown rows stay, and `isLoading` stays true because only
                    // `showProperties` resets it.
                    if(page == 1){
                        AMA.showAlert(getActivity(), object.optString("msg"));
                        driveListView.setListView(new ArrayList<HashMap<String, String>>(), false);
                        driveListMapView.setMarker(new ArrayList<HashMap<String, String>>());
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(bytes, throwable);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // One picker fragment is configured for whichever field was tapped. The result comes back
        // through `searchResult`, which is given a key.
        SearchValueFragment fragment = new SearchValueFragment();
        fragment.resultCallBack = this;
        if (v.getId() == R.id.property) {
            if (dropDownList != null) {
                fragment.list = dropDownList;
                fragment.keyName = COUNTY_KEY;
                ((HomeActivity) getActivity()).addFragment(fragment, false);
            }
        } else if (v.getId() == R.id.month_spinner) {
            if (monthDropDownList != null) {
                fragment.list = monthDropDownList;
                fragment.keyName = DATE_KEY;
                ((HomeActivity) getActivity()).addFragment(fragment, false);
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPageRichEnd() {
        // The next page's rows are appended by `showProperties`.
        page++;
        loadDrivelist();
    }

    /**
     * Joins the selected names with `", "`. For example, counties `"A"` and `"B"` show as `"A,
     * B"`; the month field is filled the same way from `DATE_KEY`.
     */
    void updatePropertyText() {
        ArrayList<String> arrayList = new ArrayList<>();
        for (HashMap<String, String> map : selectedDropDownList) {
            arrayList.add(map.get(COUNTY_KEY));
        }

        property.setText(StringUtils.join(arrayList, ", "));

        arrayList = new ArrayList<>();
        for (HashMap<String, String> map : selectedMonthDropDownList) {
            arrayList.add(map.get(DATE_KEY));
        }

        monthEditText.setText(StringUtils.join(arrayList, ", "));
    }

    @Override
    public void searchResult(ArrayList<HashMap<String, String>> arrayList, String key) {
        // A `null` result leaves the current selection unchanged and skips reloading.
        if(arrayList == null)return;

        // Any key other than `COUNTY_KEY` replaces the month selection.
        if(key.equals(COUNTY_KEY)){
            selectedDropDownList = arrayList;
        }else {
            selectedMonthDropDownList = arrayList;
        }

        updatePropertyText();
        page = 1;
        loadDrivelist();
    }

    void setAdapter(){

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The map child is asked to remove its map fragment when this fragment is destroyed.
        if(driveListMapView!=null){
            driveListMapView.removeMapFragment();
        }
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int i) {
            // This returns the same two instances created in `onCreateView`; since the count is 2,
            // only positions 0 and 1 are requested.
            if (i == 0)
                return driveListView;
            else if (i == 1)
                return driveListMapView;

            return null;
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

    void showProperties(JSONObject json) {
        Gson gson = new Gson();
        ArrayList<HashMap<String, String>> list = gson.fromJson(json.optJSONArray("data").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType());
        // A missing `"data"` array leaves the current rows as they are.
        if (list == null) return;

        boolean isLoadMore = false;
        // For example, page 1 with 20 rows sets `list` to those 20. Page 2 with 15 rows appends
        // them, making 35, and calls `setListView(list, true)`.
        if (page == 1) {
            this.list = list;
        } else {
            isLoadMore = true;
            this.list.addAll(list);
        }
        driveListView.setListView(this.list, isLoadMore);
        driveListMapView.setMarker(this.list);
        // `isLoading` is cleared only when a page returned at least 20 rows. A shorter page, say
        // 15 rows, leaves it true, so scrolling no longer asks for more until a reload builds a
        // new adapter state.
        if (list.size() >= 20) {
            driveListView.isLoading = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps `page`, the selections, `searchValue` and the cached view
        // across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    private SearchView searchView;
    /**
     * Typing only records the text. Submitting records it, reloads from page 1 and hides the
     * keyboard.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            searchValue = newText;
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {


            searchValue = query;
            reloadProperties();

            ((HomeActivity) getActivity()).hidekeyboard(view);
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }

        if (searchView != null) {
            // Closing search restores the title and reloads with whatever `searchValue` holds.
            // Returning `false` leaves the `SearchView`'s own close handling in place.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    ((HomeActivity) getActivity()).setMysTitle("Drive List");
                    reloadProperties();
                    return false;
                }
            });
            // The title is blanked while the search field is expanded.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).setMysTitle("");
                }
            });
        }

        if (searchView != null) {

            // This applies the host activity's searchable configuration to the search view.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(queryTextListener);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * `null` or empty means no `search_filter` is sent. `onPause` turns empty text into `null`.
     */
    String searchValue=null;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The search item is not consumed here.
        if(item.getItemId() == R.id.action_search){
            return false;
        }

        // This re-attaches the query listener; `searchView` must already have been set by
        // `onCreateOptionsMenu`.
        searchView.setOnQueryTextListener(queryTextListener);

        // Handle presses on the action bar items
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A saved query is put back into an expanded search view, posted to the view's queue; the
        // `false` argument sets the text without submitting it.
        if (searchValue != null ) {
            if(searchView != null) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchValue, false);
                        searchView.setIconified(false);
                    }
                });
            }else{
                Log.e("","Search view null");
            }
        }else {
            Log.e("","Seach value null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the current query for `onResume`. Empty text becomes `null`, so the search view is
        // not reopened.
        searchValue = searchView.getQuery().toString();
        if(searchValue != null && searchValue.isEmpty()){
            searchValue = null;
        }
    }

    /**
     * Any reload starts again from page 1, so `showProperties` replaces the rows instead of
     * appending.
     */
    void reloadProperties(){
        page = 1;
        loadDrivelist();
    }
}
