/*
 * Navigation drawer fragment that lists titles, passes taps to a listener and hooks the toolbar
 * toggle to the drawer. The host sets titles and the listener, then calls setUp after onCreateView
 * has created the list. A tap first notifies the listener, then closes the drawer.
 */
package com.belvoria.prophawk.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentDrawer extends Fragment {

    /**
     * Each map needs a "title" entry; it must be filled before setUp, which builds the adapter
     * from it.
     */
    public ArrayList<HashMap<String, String>> titles;
    public ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private ListView listView;
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    public String itemTitle(int position) {
        return titles.get(position).get("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional; the drawer still closes without one.
                if (drawerListener != null) {
                    drawerListener.onDrawerItemSelected(view, position);
                }
                // mDrawerLayout and containerView are set only in setUp, so that must have run
                // before any tap.
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId names the drawer's container view in the activity; closeDrawer later uses it.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // SimpleAdapter maps each row's "title" value into text1.
        listView.setAdapter(new SimpleAdapter(getActivity(), titles, android.R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1}));

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // Used when the toggle shows a navigation icon instead of the drawer indicator; a tap then
        // acts as Back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so syncState runs after the layout has restored whether the drawer is open,
        // keeping the toolbar icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }
}
