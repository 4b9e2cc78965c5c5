/*
 * Settings menu showing two entries, "Profile" and "Change Password". Tapping an entry asks the
 * HomeActivity host to add a new ProfileInfo or ChangePassword fragment.
 */
package com.belvoria.prophawk.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.setting.adapter.SettingAdapter;

import java.util.Arrays;

public class Settings extends Fragment {
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        ((HomeActivity) getActivity()).setMysTitle("Settings");
        ListView listView = (ListView) view.findViewById(R.id.listview);
        // The order of this list sets the positions the click handler maps to screens.
        listView.setAdapter(new SettingAdapter(getActivity(), Arrays.asList("Profile", "Change Password")));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens Profile, and every other position opens ChangePassword. Adding
                // an entry means changing this branch as well as the list.
                if (position == 0)
                    ((HomeActivity) getActivity()).addFragment(new ProfileInfo(), false);
                else
                    ((HomeActivity) getActivity()).addFragment(new ChangePassword(), false);
            }
        });
        return view;
    }
}
