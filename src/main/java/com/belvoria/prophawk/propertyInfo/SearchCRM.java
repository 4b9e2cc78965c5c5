/*
 * Runs a live property search: each non-empty change in the SearchView posts the text as "keyword"
 * to "SearchPropertyCrm", and a successful reply replaces the ListView's adapter with the returned
 * rows. Before each post, the handle of the previous request is passed to
 * API.cancelRunningRequest. The filter of the newest adapter is kept, so later keystrokes also
 * narrow the rows already shown while the next request is in flight. Tapping a row opens a
 * PictureApp screen for that row's "id". Focus and the keyboard are cleared on resume and after
 * the activity is created, so the field does not take input on its own.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.PictureApp.PictureApp;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.propertyInfo.adapter.SearchAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCRM extends Fragment implements SearchView.OnQueryTextListener
{
    View view;
    SearchView mSearchView;
    ListView mListView;
    /**
     * Holds the rows of the last successful search as string maps parsed from the reply's "list"
     * array, and is reassigned on every success.
     */
    ArrayList<HashMap<String, String>> menuArray = new ArrayList<HashMap<String, String>>();

    /**
     * Stays null until the first successful search, so until then a text change only starts a
     * network request and does no local filtering.
     */
    Filter filter;
    public Handler handler;
    /**
     * Static, so it refers to the layout of whichever instance ran onCreateView most recently.
     */
    public static RelativeLayout progressBar;
    /**
     * Handle of the latest search request, handed to API.cancelRunningRequest before the next one
     * is posted.
     */
    private RequestHandle apiRequest = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        ((HomeActivity) getActivity()).setMysTitle("Search Property");
        mListView = (ListView) view.findViewById(R.id.listview);
        mSearchView = (SearchView) view.findViewById(R.id.searchView1);
        progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar);
        // inner text field of the SearchView
        EditText searchEditText = (EditText) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        // The inner text field is found by its platform resource name because SearchView offers no
        // direct getter for it, then restyled to blend into this layout.
        searchEditText.setBackgroundColor(Color.TRANSPARENT);
        searchEditText.setTextColor(Color.BLACK);
        mListView.setTextFilterEnabled(true);
        setupSearchView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id)
            {
                // The adapter is read at click time because every successful search installs a new
                // one, so pos always indexes the list currently shown.
                SearchAdapter obj = (SearchAdapter) mListView.getAdapter();
                if (obj != null)
                {
                    HashMap m = (HashMap) obj.getItem(pos);
                    // Only the row's "id" varies; the other two arguments are the fixed strings
                    // "CRM" and "SavePictureCrm".
                    PictureApp pic = PictureApp.newInstance((String) m.get("id"), "CRM", "SavePictureCrm");
                    ((HomeActivity) getActivity()).addFragment(pic, false);
                }
            }
        });
        mSearchView.clearFocus();
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mSearchView.clearFocus();
        ((HomeActivity) getActivity()).hidekeyboard(getView());
        // Resuming returns the SearchView to its iconified state, after focus has been dropped and
        // the keyboard hidden.
        mSearchView.setIconified(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ((HomeActivity) getActivity()).hidekeyboard(getView());
    }

    private void setupSearchView()
    {
        // The field starts expanded, and this fragment is registered for query events, which drive
        // all searching.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("Property name");
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Clearing the text only removes the local filter, so the last result list stays visible
        // in full and no request is sent.
        if (TextUtils.isEmpty(newText))
        {
            if (filter != null)
                filter.filter(null);
        }
        else
        {
            // Local filtering on the current rows comes first, because the network reply for the
            // same text arrives later and replaces the adapter anyway.
            if (filter != null)
                filter.filter(newText);
            Log.e("TEXT", "" + newText);
            loadResult(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submit to SearchView's default handling, since searching already
        // happens on every change.
        return false;
    }

    void loadResult(final String q)
    {
        // Done before building the new request, so at most one search started here is left pending
        // at a time.
        API.cancelRunningRequest(apiRequest);
        RequestParams params = new RequestParams();
        params.put("keyword", q);

        apiRequest = API.post("SearchPropertyCrm", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject ro = AMA.getJson(response);

                    // When "status" is false or missing, nothing changes and the previous list
                    // stays on screen.
                    if (ro.optBoolean("status")) {
                        JSONArray ja = ro.optJSONArray("list");
                        // A reply without a "list" array makes ja null, and ja.toString() then
                        // throws into the catch below, leaving the old list in place.
                        menuArray = new Gson().fromJson(ja.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());
                        SearchAdapter adapter = new SearchAdapter(getActivity(), menuArray);
                        mListView.setAdapter(adapter);
                        // The filter is taken from the new adapter, so the next keystroke filters
                        // these rows rather than the ones they replaced.
                        filter = adapter.getFilter();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed search is only printed, and the list keeps its previous rows.
                System.out.println("Error is: " + error.toString());
            }
        });
    }
}
