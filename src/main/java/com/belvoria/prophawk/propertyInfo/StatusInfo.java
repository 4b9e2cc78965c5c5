/*
 * Shows a list of title and value strings for one property, fetched from an endpoint path chosen
 * by the caller. newInstance stores the path, the screen heading and the property id as arguments,
 * onCreate reads them back, and onCreateView builds the view once and starts the load. When the
 * heading is exactly "Financial", an options menu is enabled whose edit item opens
 * EditFinacial_Info for the same property.
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.propertyInfo.adapter.StatusAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusInfo extends Fragment
{
    ListView lv;
    View view;
    String url;
    String headtitle;
    String p_id;
    /**
     * Keeps the parsed "Value" array after the adapter is built.
     */
    ArrayList<String> value;
    public static StatusInfo newInstance(String p_id, String headtitle, String url)
    {
        StatusInfo fragment = new StatusInfo();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("headtitle", headtitle);
        args.putString("p_id", p_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, before onCreateView and loadInfo use them to build the
        // request path.
        url = getArguments().getString("url");
        headtitle = getArguments().getString("headtitle");
        p_id = getArguments().getString("p_id");
        // The match is exact and case-sensitive, and it is the only thing that turns on the edit
        // menu.
        if (headtitle.equals("Financial"))
            setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The edit action handled below, action_edit, comes from the menu_login resource.
        inflater.inflate(R.menu.menu_login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.e("MENU ICON", "ITEM CLICKED");
        if (item.getItemId() == R.id.action_edit)
        {
            ((HomeActivity) getActivity()).addFragment(EditFinacial_Info.newInstance(p_id), false);
            return true;
        }
        // Returning false leaves any other menu item to the activity or other fragments.
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is cached on the fragment, so coming back from the back stack reuses
        // the list and does not fetch again.
        if (view == null)
        {
            view = inflater.inflate(R.layout.fragment_status_info, container, false);
            lv = (ListView) view.findViewById(R.id.listview);
            loadInfo();
        }
        ((HomeActivity) getActivity()).setMysTitle(headtitle);
        return view;
    }

    void loadInfo()
    {
        // The progress indicator shown here is hidden in both callbacks below.
        ProgressBar.showProgress(getActivity());
        // The path is the url argument, a slash and the property id; for example url "a" and p_id
        // "7" give "a/7".
        API.get(url + "/" + p_id, null, AMA.User_ID, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                ProgressBar.hideProgress();
                try
                {
                    String response = new String(responseBody);
                    JSONObject ro = AMA.getJson(response);

                    if (ro.optBoolean("status"))
                    {
                        // "Title" and "Value" are read as two separate string arrays and handed to
                        // StatusAdapter together.
                        JSONArray array = ro.optJSONArray("Title");
                        ArrayList<String> titles = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<String>>()
                        {
                        }.getType());

                        array = ro.optJSONArray("Value");
                        value = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<String>>()
                        {
                        }.getType());
                        StatusAdapter adapter = new StatusAdapter(getActivity(), titles, value);
                        lv.setAdapter(adapter);
                    }
                }
                catch (Exception ex)
                {
                    // A reply that fails to parse is only logged, and the list stays empty.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }
}
