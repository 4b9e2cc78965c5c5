/*
 * Shows a fixed checklist of five onsite tasks in a ListView: onCreateView inflates the layout,
 * refills the string list and hands it to a DayOnsiteAdapter that is already attached to the list.
 */
package com.belvoria.prophawk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvoria.prophawk.drawer.DayOnsiteAdapter;

import java.util.ArrayList;

public class DayOnsiteFragment extends Fragment {

    private HomeActivity homeActivity;
    private DayOnsiteAdapter adapter;
    private ArrayList<String> arrayOnsite = new ArrayList<>();
    private ListView listOnsite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.day_1_onsite,null);
        listOnsite = (ListView) view.findViewById(R.id.list_day_1_admin);
        // The list is a field that outlives the view, so clearing it keeps a second onCreateView
        // call from showing each task twice.
        arrayOnsite.clear();
        arrayOnsite.add("Receipts get uploaded");
        arrayOnsite.add("New properties entered into GEOS");
        arrayOnsite.add("Insurance Started");
        arrayOnsite.add("Utilities Started");
        arrayOnsite.add("Checks Redeposited or fedexed back");
        adapter = new DayOnsiteAdapter(getActivity());
        listOnsite.setAdapter(adapter);
        adapter.reloadData(arrayOnsite);
        return view;
    }
}
