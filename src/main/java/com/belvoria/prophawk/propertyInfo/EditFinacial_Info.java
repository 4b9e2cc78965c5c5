/*
 * Shows and edits three financial figures of one property. The same editFinancialInfo PUT serves
 * both steps: onCreateView sends purpose "edit" to fetch the current values, and the save button
 * sends purpose "Save" with the entered numbers. Each successful reply whose status is true
 * rebuilds the input rows from its "info" object through setUpView, which also reveals the save
 * button. titles and keys are aligned by index, so row i is labelled titles[i] and sent as
 * keys[i].
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EditFinacial_Info  extends Fragment {
    LinearLayout container;
    String p_id;
    MaterialRippleLayout materialRippleLayout;
    ArrayList<EditText> editTexts;
    List<String> titles=Arrays.asList("Sale price","Hard cost","Concession");
    List<String> keys=Arrays.asList("price_sale","hard_costs","concession");

    /**
     * The property id travels in the fragment arguments, which Android keeps when it recreates the
     * fragment; onCreateView reads it back.
     */
    public static EditFinacial_Info newInstance(String id){
        EditFinacial_Info editFinacial_info =new EditFinacial_Info();
        Bundle args=new Bundle();
        args.putString("p_id",id);
        editFinacial_info.setArguments(args);
        return editFinacial_info;
    }
    void setUpView(HashMap<String, String> map){
        editTexts=new ArrayList<EditText>();
        // Clearing first stops rows from doubling when a Save reply triggers a second rebuild.
        container.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            View view= getActivity().getLayoutInflater().inflate(R.layout.sub_edit_text,null);
            ((TextView)view.findViewById(R.id.title)).setText(titles.get(i));
            EditText editText=((EditText)view.findViewById(R.id.editText));
            // A key missing from the map gives null, which leaves the field empty.
            editText.setText(map.get(keys.get(i)));
            editText.setHint(titles.get(i));
            // The plain number class without the decimal or signed flags limits input to digits.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTexts.add(editText);
            container.addView(view);
        }
        materialRippleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        p_id=getArguments().getString("p_id");
        View view= inflater.inflate(R.layout.fragment_edit_finacial__info, container, false);
        this.container=(LinearLayout)view.findViewById(R.id.container);
        materialRippleLayout=(MaterialRippleLayout)view.findViewById(R.id.ripple_login);
        // The button stays hidden until setUpView has filled editTexts, so its click handler never
        // runs before the fields exist.
        materialRippleLayout.setVisibility(View.GONE);
        materialRippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams requestParams = new RequestParams();
                for (int i = 0; i < editTexts.size(); i++) {
                    EditText editText=editTexts.get(i);
                    // A blank or whitespace-only value stops the save at the first such row, with
                    // a message such as "Please fill Hard cost value".
                    if(editText.getText().toString().trim().length() <= 0) {
                        AMA.showAlert(getActivity(), "Please fill " + titles.get(i) + " value");
                        return;
                    }
                    requestParams.put(keys.get(i), editText.getText().toString());
                }
                loadInfo(requestParams, "Save");
            }
        });
        loadInfo(new RequestParams(), "edit");
        return view;
    }

    void loadInfo(RequestParams requestParams,String key){
        // purpose tells the server whether to fetch or to save, and property_id is added to both
        // kinds of request.
        requestParams.put("purpose",key);
        requestParams.put("property_id", p_id);
        ProgressBar.showProgress(getActivity());
        API.put("editFinancialInfo", requestParams, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                try {
                    JSONObject jsonObject = AMA.getJson(new String(responseBody));
                    if (jsonObject.optBoolean("status")) {
                        // Any exception here, for example when "info" is absent, is caught and
                        // only printed, so the current rows stay unchanged.
                        HashMap<String, String> map = new Gson().fromJson(jsonObject.optJSONObject("info").toString(),new TypeToken<HashMap<String, String>>() {
                        }.getType());
                        setUpView(map);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });

    }
}
