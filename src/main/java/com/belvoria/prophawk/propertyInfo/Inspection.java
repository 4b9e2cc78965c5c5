/*
 * Lists quote categories for a property in a grid and opens the matching form when a grid button
 * is pressed. onCreateView inflates once, reads p_id and title from the arguments and starts
 * loadQuotes. loadQuotes fetches getQuote and hands the "list" array, as string maps, to
 * GridAdapterQuotes with this fragment as the button listener. onButtonClickListner then routes by
 * the tapped entry's ID: IDs up to 2 open SubInspection, higher ones open QuoteFill, and both get
 * the property id.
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

import org.json.JSONObject;

public class Inspection extends Fragment implements GridAdapterQuotes.CustomButtonListener {
    String p_id=null,title;
    GridView gridView;
    View view;

    /**
     * The property id and the screen title are passed as arguments so onCreateView can read them
     * when the view is first built.
     */
    public static Inspection newInstance(String id, String title){
        Inspection inspection=new Inspection();
        Bundle args=new Bundle();
        args.putString("p_id",id);
        args.putString("title",title);
        inspection.setArguments(args);
        return inspection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view prevents a second quote request and a second title change when the
        // fragment is shown again.
        if(view==null) {
            p_id=getArguments().getString("p_id");
            title=getArguments().getString("title");
            view = inflater.inflate(R.layout.fragment_inspection, container, false);
            ((HomeActivity) getActivity()).setMysTitle(title);
            gridView = (GridView) view.findViewById(R.id.listview);
            loadQuotes();
        }
        return view;
    }
    void loadQuotes(){
        ProgressBar.showProgress(getActivity());
        // The request carries no parameters, so the list does not depend on p_id; p_id is only
        // passed on to the next screen.
        API.get("getQuote", null, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                // A null reply shows a generic retry message; a reply without "list" shows the
                // server's "msg".
                if (jsonObject == null || jsonObject.optJSONArray("list") == null) {
                    AMA.showAlert(getActivity(), jsonObject == null ? "Please try again" : jsonObject.optString("msg"));
                    return;
                }
                ArrayList<HashMap<String, String>> arrayList = new Gson().fromJson(jsonObject.optJSONArray("list").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType());
                GridAdapterQuotes gridAdapterQuotes = new GridAdapterQuotes(getActivity(),arrayList);
                // Inspection.this is needed because a bare this here would refer to the response
                // handler.
                gridAdapterQuotes.setCustomButtonListner(Inspection.this);
                gridView.setAdapter(gridAdapterQuotes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }
    @Override
    public void onButtonClickListner(int position, View v, HashMap<String, String> map) {
        // ID is parsed as an integer: "1" or "2" opens SubInspection, while "3" opens QuoteFill
        // with "0" and "0" as its last two arguments.
        if(Integer.parseInt(map.get("ID")) <=2)
            ((HomeActivity) getActivity()).addFragment(SubInspection.newInstance(p_id, "Inspection", map.get("ID")), false);
        else
            ((HomeActivity) getActivity()).addFragment(QuoteFill.newInstance(p_id, "Inspection", map.get("ID"), "0", "0"), false);
    }
}
