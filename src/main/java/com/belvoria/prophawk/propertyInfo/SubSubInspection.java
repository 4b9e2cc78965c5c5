/*
 * Third level of the inspection drill-down: loads the items for one category and subcategory from
 * "getSubSubQuote/<Cat_ID>/<SubCat_ID>" into a grid. The arguments are read and the request is
 * sent only when the view is first built, and the view is kept for later visits. A grid button
 * press, reported through GridAdapterQuotes' listener, opens QuoteFill with the property, category
 * and subcategory ids plus the tapped item's "ID".
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapterQuotes;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubSubInspection extends Fragment implements GridAdapterQuotes.CustomButtonListener
{
    GridView gridView;
    String p_id;
    String Cat_ID;
    String SubCat_ID;
    View view;
    String title;

    /**
     * The Sub_Cat_ID parameter is stored under the key "SubCat_ID", which is the key onCreateView
     * reads back.
     */
    public static SubSubInspection newInstance(String p_id, String title, String Cat_ID, String Sub_Cat_ID)
    {
        SubSubInspection fragment = new SubSubInspection();
        Bundle args = new Bundle();
        args.putString("p_id", p_id);
        args.putString("Cat_ID", Cat_ID);
        args.putString("SubCat_ID", Sub_Cat_ID);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // First build only; a view kept from an earlier pass is returned as it is, without a new
        // request or a title update.
        if (view == null)
        {
            p_id = getArguments().getString("p_id");
            Cat_ID = getArguments().getString("Cat_ID");
            SubCat_ID = getArguments().getString("SubCat_ID");
            title = getArguments().getString("title");
            view = inflater.inflate(R.layout.fragment_inspection, container, false);
            ((HomeActivity) getActivity()).setMysTitle(title);
            gridView = (GridView) view.findViewById(R.id.listview);
            loadQuotes();
        }

        return view;
    }

    void loadQuotes()
    {
        ProgressBar.showProgress(getActivity());
        // Both ids go into the path in order; for example category "3" and subcategory "8" give
        // "getSubSubQuote/3/8".
        API.get("getSubSubQuote/" + Cat_ID + "/" + SubCat_ID, null, AMA.User_ID, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                ProgressBar.hideProgress();
                String response = new String(responseBody);
                JSONObject ro = AMA.getJson(response);
                // A reply that is not JSON, or that has no "list" array, ends the load with an
                // alert instead of a grid: a generic message for the first, the server's "msg" for
                // the second.
                JSONArray ja = ro == null ? null : ro.optJSONArray("list");
                if (ja == null)
                {
                    AMA.showAlert(getActivity(), ro == null ? "Please try again" : ro.optString("msg"));
                    return;
                }
                ArrayList<HashMap<String, String>> list = new Gson().fromJson(ja.toString(), new TypeToken<ArrayList<HashMap<String, String>>>()
                {
                }.getType());

                GridAdapterQuotes adapter = new GridAdapterQuotes(getActivity(), list);
                // Registers this fragment for the adapter's button callbacks, which drive
                // onButtonClickListner below.
                adapter.setCustomButtonListner(SubSubInspection.this);
                gridView.setAdapter(adapter);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });

    }

    @Override
    public void onButtonClickListner(int position, View v, HashMap<String, String> hm)
    {
        ((HomeActivity) getActivity()).addFragment(QuoteFill.newInstance(p_id, "Inspection", Cat_ID, SubCat_ID, hm.get("ID")), false);
    }

}
