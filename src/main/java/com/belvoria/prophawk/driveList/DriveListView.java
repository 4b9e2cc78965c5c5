/*
 * Shows the drive list as a scrolling list. The parent pushes each loaded result through
 * setListView, which replaces the adapter. Tapping a row opens BidDetail for that row's ID, with a
 * freshly built copy of the row as its header. info holds the selected auction's map, set by the
 * parent before each update and passed on to BidDetail.
 */
package com.belvoria.prophawk.driveList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveList.adapter.DriveListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DriveListView extends Fragment {
    View view;
    ListView listView;
    HashMap<String, String> info;

    public DriveListView(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drive_list_view, container, false);
            listView = (ListView)view.findViewById(R.id.listview);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    // getView(pos, null, null) builds a new view for the header instead of taking
                    // the tapped one out of the list.
                    String id = ((DriveListAdapter) listView.getAdapter()).getItem(pos).get("ID");
                    BidDetail fragment = BidDetail.newInstance(id, listView.getAdapter().getView(pos,null,null));
                    fragment.info = info;
                    ((HomeActivity)getActivity()).addFragment(fragment,false);
                }
            });
        }
        return view;
    }

    public void setListView(ArrayList<HashMap<String, String>> list){

        // A new adapter is made on each call; listView is assigned in onCreateView, so that must
        // have run first.
        DriveListAdapter adapter = new DriveListAdapter(getActivity(),list);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


}
