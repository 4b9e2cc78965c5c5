/*
 * Edits a property's service technician details and then starts a checklist. loadInfo fetches the
 * current details, and setUpView builds one labelled field per entry of the parallel lists below,
 * filling each one from the reply. The submit button stays hidden until the fields exist. On tap,
 * every field must be non-empty; the values are posted with the property id to
 * "createPropertyCheckList", and a successful reply opens WalkthroughtQuestion with the returned
 * checklist id and question list.
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.belvoria.prophawk.HomeActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class Walkthrough extends Fragment
{

    LinearLayout ll;
    View view;
    String p_id;
    /**
     * Field i here lines up with index i of titles, keys, skeys and icons, and submission relies
     * on that order.
     */
    ArrayList<EditText> editTexts;
    MaterialRippleLayout rippleLayout;
    /**
     * These four lists must keep the same length and order, since index i of each describes one
     * field; for example index 1 is labelled "Email", filled from reply key "tech_email", sent as
     * "ServiceTechEmail" and shown with the message icon.
     */
    List<String> titles = Arrays.asList("Name", "Email", "Phone");
    List<String> keys = Arrays.asList("tech_name", "tech_email", "phone");
    List<String> skeys = Arrays.asList("ServiceTechName", "ServiceTechEmail", "ServiceTechPhone");
    List<Integer> icons = Arrays.asList(R.drawable.person, R.drawable.message, R.drawable.phone);

    public static Walkthrough newInstance(String p_id)
    {
        Walkthrough fragment = new Walkthrough();
        Bundle args = new Bundle();
        args.putString("p_id", p_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (view == null)
        {
            p_id = getArguments().getString("p_id");
            view = inflater.inflate(R.layout.fragment_walkthrough, container, false);
            rippleLayout = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            // Hidden until setUpView has built the fields, so there is nothing to submit before
            // the details arrive.
            rippleLayout.setVisibility(View.GONE);
            ll = (LinearLayout) view.findViewById(R.id.container);
            loadInfo();
            rippleLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // editTexts stays null until the details load, so a tap before then does
                    // nothing.
                    if (editTexts != null && editTexts.size() > 0)
                    {
                        RequestParams params = new RequestParams();
                        params.put("PropertyID", p_id);
                        for (int i = 0; i < editTexts.size(); i++)
                        {
                            // The first empty field aborts the whole submit with an alert, and no
                            // request is sent.
                            if (editTexts.get(i).getText().toString().isEmpty())
                            {
                                AMA.showAlert(getActivity(), "Please fill all fields info first");
                                return;
                            }
                            // Values are sent under the skeys names, not the keys they were read
                            // from.
                            params.put(skeys.get(i), editTexts.get(i).getText().toString());
                        }
                        saveInfo(params);
                    }
                }
            });
        }
        ((HomeActivity) getActivity()).setMysTitle("Walk Through");
        return view;
    }

    void loadInfo()
    {
        API.get("getPropertyTechDetails/" + p_id, null, AMA.User_ID, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                try
                {
                    String response = new String(responseBody);
                    JSONObject ro = AMA.getJson(response);

                    if (ro.optBoolean("status"))
                    {
                        // The whole reply object, including "status", is read as a flat string
                        // map; a reply Gson cannot fit into that shape throws into the catch and
                        // no fields are built.
                        HashMap<String, String> hm = new Gson().fromJson(ro.toString(), new TypeToken<HashMap<String, String>>()
                        {
                        }.getType());
                        hm.put("Phone", "");
                        setUpView(hm);
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    void setUpView(HashMap<String, String> hm)
    {
        // A fresh field list and an emptied container mean that loading again replaces the fields
        // instead of adding a second set.
        editTexts = new ArrayList<EditText>();
        ll.removeAllViews();
        for (int i = 0; i < titles.size(); i++)
        {
            View v = getActivity().getLayoutInflater().inflate(R.layout.sub_edit_text, null);
            ((TextView) v.findViewById(R.id.title)).setText(titles.get(i));
            EditText et = (EditText) v.findViewById(R.id.editText);
            // A key missing from the reply gives null, which leaves the field with no text and
            // only the hint showing.
            et.setText(hm.get(keys.get(i)));
            et.setHint(titles.get(i));
            editTexts.add(et);
            et.setCompoundDrawablesWithIntrinsicBounds(icons.get(i), 0, 0, 0);
            ll.addView(v);
        }
        // Revealed only after every field has been added, so a tap always sees the complete list.
        rippleLayout.setVisibility(View.VISIBLE);
    }

    void saveInfo(RequestParams params)
    {
        // The progress indicator is hidden in both the success and the failure callback.
        ProgressBar.showProgress(getActivity());
        API.post("createPropertyCheckList", params, AMA.User_ID, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                ProgressBar.hideProgress();
                String response = new String(responseBody);
                JSONObject ro = AMA.getJson(response);

                if (ro.optBoolean("status"))
                {
                    // "questions" is parsed into string maps and passed with "checklist_id" to the
                    // question screen.
                    JSONArray jArray = ro.optJSONArray("questions");
                    ArrayList<HashMap<String, String>> qList = new Gson().fromJson(jArray.toString(), new TypeToken<ArrayList<HashMap<String, String>>>()
                    {
                    }.getType());
                    ((HomeActivity) getActivity()).addFragment(WalkthroughtQuestion.newInstance(p_id, ro.optString("checklist_id"), qList), false);

                }
                else
                {
                    // A refused save stays on this form and shows the server's "msg".
                    AMA.showAlert(getActivity(), ro.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                AMA.showErrorRequestFailed(responseBody, error);
                // Here the indicator is hidden after the error is shown, the reverse of the order
                // used on success.
                ProgressBar.hideProgress();
            }
        });
    }
}
