/*
 * Builds and submits a quote form for one property and category path. On creation it posts purpose
 * "get" to quoteFill, and setUpView inflates one row per returned question, either a dropdown or a
 * text box. Save, and Clear after a confirm dialog, both go through setRequestParams, which reads
 * each row back into an ID/value pair and posts it with that purpose. views and resultJsonArray
 * are parallel: row i of the form answers question i of the response.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoteFill extends Fragment {
    /**
     * Ids from the arguments, sent by loadQuestion with every quoteFill request.
     */
    String p_id, title, Cat_ID, SubCat_ID, SubSubCat_ID;
    /**
     * Question list from the last "get" reply; it supplies each row's question ID by index.
     */
    JSONArray resultJsonArray;
    /**
     * Inflated rows, in the same order as resultJsonArray.
     */
    ArrayList<View> views;
    LinearLayout ll, btncontainer;

    public QuoteFill() {
    }

    public static QuoteFill newInstance(String p_id, String title, String catId, String subCatId,
                                        String subSubCatId) {
        QuoteFill fragment = new QuoteFill();
        Bundle args = new Bundle();
        args.putString("p_id", p_id);
        args.putString("Cat_ID", catId);
        args.putString("SubCat_ID", subCatId);
        args.putString("SubSubCat_ID", subSubCatId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read and the view inflated on every call, so returning to this fragment
        // loads the questions again.
        p_id = getArguments().getString("p_id");
        Cat_ID = getArguments().getString("Cat_ID");
        SubCat_ID = getArguments().getString("SubCat_ID");
        SubSubCat_ID = getArguments().getString("SubSubCat_ID");
        title = getArguments().getString("title");
        View view = inflater.inflate(R.layout.fragment_quote_fill, container, false);
        ((MaterialRippleLayout) view.findViewById(R.id.ripple_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submits only when every question has its row, so the index pairing in
                // setRequestParams holds.
                if (views.size() == resultJsonArray.length()) {
                    setRequestParams("Save");
                }
            }
        });
        ((MaterialRippleLayout) view.findViewById(R.id.ripple_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setTitle("Clear Info")
                        .setMessage("Are you sure?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (views.size() == resultJsonArray.length()) {
                                    setRequestParams("Clear");
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });
        ll = view.findViewById(R.id.container);
        btncontainer = view.findViewById(R.id.btn_container);
        // The first load sends only purpose "get"; loadQuestion adds the ids.
        RequestParams params = new RequestParams();
        params.put("purpose", "get");
        loadQuestion(params, "get");
        return view;
    }

    /**
     * For each row, the question's "ID" becomes Subsubsub_ID. Value is the selected item's id from
     * a visible spinner, or the text of a visible edit box; a row with neither visible sends only
     * its ID. The list goes into "values" as one JSON string, e.g.
     * [{"Subsubsub_ID":"7","Value":"12"}].
     */
    void setRequestParams(String purpose) {
        RequestParams quoteParam = new RequestParams();
        quoteParam.put("purpose", purpose);
        List<HashMap<String, String>> mapList = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Subsubsub_ID", resultJsonArray.optJSONObject(i).optString("ID"));
            View current = views.get(i);
            EditText editText = current.findViewById(R.id.editText);
            Spinner spinner = current.findViewById(R.id.spinner);
            if (spinner.getVisibility() == View.VISIBLE) {
                SpinnerAdapter adapterSpinner = (SpinnerAdapter) spinner.getAdapter();
                map.put("Value", adapterSpinner.getSelectedItemID(spinner.getSelectedItemPosition()));
            } else if (editText.getVisibility() == View.VISIBLE) {
                map.put("Value", editText.getText().toString());
            }
            mapList.add(map);
        }
        Gson gson = new Gson();
        quoteParam.put("values", gson.toJson(mapList));
        loadQuestion(quoteParam, purpose);
    }

    /**
     * Adds the category and property ids to whatever params the caller built, so the "get" and
     * submit requests name the same form.
     */
    void loadQuestion(RequestParams params, final String purpose) {
        params.put("Sub_ID", SubCat_ID);
        params.put("Subsub_ID", SubSubCat_ID);
        params.put("Cat_ID", Cat_ID);
        params.put("Property_ID", p_id);

        API.post("quoteFill", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                if (jsonObject.optBoolean("status")) {
                    // A "get" reply builds the form. Any other purpose, "Save" or "Clear", shows
                    // the server message and leaves the screen through a back press.
                    if (purpose.equals("get")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        setUpView(jsonArray);
                    } else {
                        AMA.showAlert(getActivity(), jsonObject.optString("msg"));
                        getActivity().onBackPressed();
                    }
                } else {
                    AMA.showAlert(getActivity(), jsonObject.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    void setUpView(JSONArray array) {
        // Reset first, so an empty or missing list leaves it empty, adds no rows and leaves the
        // button bar as the layout set it.
        resultJsonArray = new JSONArray();
        if (array == null || array.length() == 0) {
        } else {
            resultJsonArray = array;
            views = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                View view = getActivity().getLayoutInflater().inflate(R.layout.sub_bid_managment, null);
                views.add(view);
                TextView textView = view.findViewById(R.id.title);
                textView.setText(object.optString("name"));
                EditText editText = view.findViewById(R.id.editText);
                Spinner spinner = view.findViewById(R.id.spinner);
                // When "dropdown" is true, a spinner is filled from "dropdown_items" with the
                // saved "value" preselected; otherwise a text box holds the value. Only the
                // visible control is read back on submit.
                if (object.optBoolean("dropdown")) {
                    spinner.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    ArrayList<HashMap<String, String>> stringList = gson.fromJson(object.optJSONArray("dropdown_items").toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    spinner.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, stringList, 0));
                    spinner.setSelection(getPosition(stringList, object.optString("value")));
                } else {
                    spinner.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.setText(object.optString("value"));
                }
                ll.addView(view);
            }
            // The buttons appear only once at least one row has been added.
            btncontainer.setVisibility(View.VISIBLE);
        }
    }

    // Index of the entry whose "id" matches, or 0 when none does
    int getPosition(ArrayList<HashMap<String, String>> arrayList, String id) {
        // A default of 0 means an unmatched saved value selects the first item. For example, ids
        // ["3","5"] with id "5" give 1, and id "9" gives 0.
        int position = 0;
        int index = 0;
        for (HashMap<String, String> map : arrayList) {
            if (map.get("id").equals(id)) {
                position = index;
                break;
            }
            index++;
        }
        return position;
    }

}
