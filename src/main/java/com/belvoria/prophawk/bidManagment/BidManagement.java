/*
 * Fragment listing bids for a chosen date and status, narrowed by trustee and search text. Tapping
 * a status tile in the grid sets type and calls loadResult. That call posts date, type and an
 * optional trustee to the "bidManagment" endpoint, then builds a new list Adapter and Filter from
 * the reply and refills the trustee spinner. The spinner and the toolbar SearchView both feed that
 * one Filter, and using either resets the other. The search text is saved in onPause and put back
 * in onResume, and tapping a row opens EditBidManagement with the row's ID and the current type.
 */
package com.belvoria.prophawk.bidManagment;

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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ExpandableHeightGridView;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.bidLive.bidAdapter.Adapter;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidManagement extends Fragment implements View.OnClickListener, GridAdapter.CustomButtonListener {
    /**
     * Kept across onCreateView calls so that a returning fragment reuses its layout and does not
     * reload.
     */
    View view;
    EditText date;
    ExpandableHeightGridView gridView;
    ListView listView;
    /**
     * Stays null until a status tile is tapped, so the first load from onCreateView sends no
     * chosen status.
     */
    String type;
    /**
     * Null until the first response builds an Adapter; every caller checks it before filtering.
     */
    Filter filter;
    Spinner trusteeSpinner;
    SpinnerAdapter spinnerAdapter;
    private SearchView searchView;
    /**
     * Holds the search text between onPause and onResume; null means there is nothing to restore.
     */
    String searchValue=null;

    /**
     * Spinner data; before any response it holds a single "All" entry with an empty id, which
     * means no trustee restriction.
     */
    ArrayList<HashMap<String, String>> trusteeArray = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the screen and starts a load; later calls return the cached
        // view unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bid_management, container, false);
            ((HomeActivity) getActivity()).setMysTitle("Bid Management");
            date = (EditText) view.findViewById(R.id.date);
            gridView = (ExpandableHeightGridView) view.findViewById(R.id.gridView);
            gridView.setExpanded(true);
            // values is a field initializer, so it is already set when the grid adapter gets it
            // here.
            GridAdapter adapter = new GridAdapter(getActivity(), values);
            adapter.setCustomButtonListner(this);
            gridView.setAdapter(adapter);
            gridView.setVerticalScrollBarEnabled(false);

            date.setText(AMA.getDate(null));
            date.setOnClickListener(this);

            trusteeArray = new ArrayList<>();
            HashMap<String, String> mp = new HashMap<>();
            mp.put("id", "");
            mp.put("name", "All");
            trusteeArray.add(mp);

            trusteeSpinner = (Spinner) view.findViewById(R.id.type);
            setSpinAdapter();
            // Choosing a trustee collapses the search view and filters the current list by the
            // entry's id instead of by search text.
            trusteeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // "All" set back by a typed query leaves the query's filter in place.
                    if (position == 0 && searchView != null && searchView.getQuery().length() > 0) {
                        return;
                    }
                    if (searchView != null) {
                        searchView.clearFocus();
                        searchView.setIconified(true);
                    }
                    if (filter != null) {
                        filter.filter(spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            listView = (ListView) view.findViewById(R.id.listview);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ((HomeActivity) getActivity()).addFragment(EditBidManagement.newInstance(((Adapter) listView.getAdapter()).getItem(i).get("ID"), type), false);
                }
            });
            loadResult();
        }
        return view;
    }

    void loadResult() {
        ProgressBar.showProgress(getActivity());
        final RequestParams params = new RequestParams();
        params.put("date", date.getText().toString());
        params.put("type", this.type);
        // A trustee goes to the server only when the selected entry has a non-empty id; the
        // spinner is then reset to its first entry.
        if (trusteeArray != null && spinnerAdapter != null && !spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()).equals("")) {
            params.put("trustee", spinnerAdapter.getSelectedItemID(trusteeSpinner.getSelectedItemPosition()));
            trusteeSpinner.setSelection(0);
        }
        API.post("bidManagment", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                try {
                    // A false status still installs an empty adapter, so rows from an earlier load
                    // are cleared.
                    JSONObject jsonObject = AMA.getJson(new String(responseBody));
                    if (jsonObject.optBoolean("status")) {

                        JSONArray array = jsonObject.optJSONArray("list");
                        // Gson turns the JSON array of objects into the list of string maps that
                        // Adapter expects.
                        ArrayList<HashMap<String, String>> list = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());
                        Log.e("bidManagment", array.toString());

                        Adapter adapter = new Adapter(getActivity(), list);
                        listView.setAdapter(adapter);
                        // A new filter replaces the old one, and the new adapter's orig starts
                        // null, so earlier search results do not carry over.
                        filter = adapter.getFilter();

                    } else {

                        ArrayList<HashMap<String, String>> list = new ArrayList<>();
                        Adapter adapter = new Adapter(getActivity(), list);
                        listView.setAdapter(adapter);
                        filter = adapter.getFilter();
                    }
                    // The spinner is rebuilt from the server's trustee list after every load; any
                    // exception in parsing is only printed.
                    trusteeArray = new Gson().fromJson(jsonObject.optJSONArray("trustee").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    setSpinAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the progress indicator is hidden and the list keeps its previous
                // rows.
                ProgressBar.hideProgress();
            }
        });
    }

    /**
     * Rebuilding the adapter resets the spinner to its first entry.
     */
    void setSpinAdapter() {
        spinnerAdapter = new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, trusteeArray, R.drawable.person);
        trusteeSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == date.getId()) {
            AMA.showdatepicker(date, getActivity());
        }
    }

    /**
     * Tile labels in grid order; the tapped index is lowercased into type, for example "Sold"
     * becomes "sold".
     */
    String[] values = {"Waiting To Bid", "Skipped", "Status Changing", "Sold"};

    @Override
    public void onButtonClickListner(int i, View view, ImageView text_status) {
        this.type = values[i].toLowerCase();
        // Without a date nothing is requested and the user is asked to pick one.
        if (date.getText().toString().length() > 0) {
            loadResult();
        } else AMA.showAlert(getActivity(), "Please choose a date first!");
    }

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        // Every keystroke of a non-empty text first resets the trustee spinner to its first entry
        // and then filters by the typed text, so the two filters never combine. The query cleared
        // by picking a trustee keeps that trustee.
        @Override
        public boolean onQueryTextChange(String newText) {
            if (filter != null) {
                if (!newText.isEmpty()) {
                    trusteeSpinner.setSelection(0);
                }
                filter.filter(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting does nothing more, because filtering already follows each change.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and no search view is
        // attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // Closing the search restores the title and filters with "" to show the full list
            // again.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    ((HomeActivity) getActivity()).setMysTitle("Bid Management");
                    if (filter != null) {
                        filter.filter("");
                    }
                    return false;
                }
            });

            // Expanding the search clears the toolbar title.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).setMysTitle("");
                }
            });

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Returning false leaves the search item unconsumed here; other items reattach the
                // query listener before the default handling.
                return false;
            default:
                break;
        }
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchValue!= null) {
            if (searchView != null) {
                // Posting waits until the search view is attached before restoring the text
                // without submitting it and expanding it; the saved value is then cleared so it is
                // applied once.
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchValue, false);
                        searchView.setIconified(false);
                        searchValue = null;
                    }
                });
            } else {
                Log.e("", "Search view null");
            }
        }
        else {
            Log.e("", "Seach value null");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty query is stored as null so onResume has nothing to restore; so is the lack of
        // a search view before the options menu is built.
        searchValue = searchView == null ? null : searchView.getQuery().toString();
        if(searchValue!=null&&searchValue.isEmpty()){searchValue=null;}
    }
}
