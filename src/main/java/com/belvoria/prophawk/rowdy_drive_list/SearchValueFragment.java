/*
 * Lets the user pick rows from a list of string maps by searching the value under keyName, then
 * hands the picks to a callback. onCreateView builds a SearchValueAdapter over list and keyName,
 * connects the search box to the adapter's filter, and toggles tapped rows in the adapter's
 * selectedValue. The select-all menu item fills or clears that selection, and the apply button
 * closes the screen and delivers it. list, keyName and resultCallBack are read when the view is
 * created and when apply is pressed, so they must be set before then.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;

import com.belvoria.prophawk.R;
import com.belvoria.prophawk.interfaces.SearchResultCallBack;
import com.belvoria.prophawk.rowdy_drive_list.adapter.SearchValueAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchValueFragment extends Fragment {
    /**
     * Full, unfiltered rows; select-all compares against this list and copies from it, not from
     * the adapter's filtered rows.
     */
    public  ArrayList<HashMap<String, String>> list;
    public String keyName;
    public SearchResultCallBack resultCallBack;
    private SearchView searchView;
    private Filter filter;
    private ListView listView;
    private SearchValueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the select-all item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.select_all, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_all:


                // Works as a toggle. If fewer rows are selected than list holds, every row of the
                // full list is selected, including rows hidden by the current search. If the
                // counts match, the selection is cleared. Each branch assigns a fresh list.
                if(adapter.selectedValue.size() != list.size()) {
                    adapter.selectedValue = new ArrayList<>();
                    adapter.selectedValue.addAll(list);
                }else{

                    adapter.selectedValue = new ArrayList<>();
                }



                adapter.notifyDataSetChanged();
                return false;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_value, container, false);
        view.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyButtonPressed();
            }
        });

        searchView = (SearchView) view.findViewById(R.id.searchView);
        setupSearchView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The listener is attached before filter is assigned below, so this guard ignores
                // text changes that arrive before then.
                if (filter == null) return false;
                if (newText != null) {
                    filter.filter(newText);
                }
                return false;
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new SearchValueAdapter(getActivity(), list, keyName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping a selected row removes it and tapping any other row adds it. position
                // indexes the adapter's current, possibly filtered, rows.
                if (adapter.selectedValue.contains(adapter.getItem(position))) {
                    adapter.selectedValue.remove(adapter.getItem(position));
                } else {
                    adapter.selectedValue.add(adapter.getItem(position));
                }

                adapter.notifyDataSetChanged();
            }
        });
        filter = adapter.getFilter();
        return view;
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);

        searchView.setQueryHint("Search");

    }

    private void applyButtonPressed() {
        // The screen is closed first, then the callback receives the selected rows together with
        // the key they were picked by.
        getActivity().onBackPressed();
        resultCallBack.searchResult(adapter.selectedValue, keyName);
    }
}
