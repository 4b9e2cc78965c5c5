/*
 * Builds an add-property form from parallel arrays of view IDs and request keys, checks it on Save
 * and posts it to the addProperty endpoint. onCreateView inflates the layout once and caches it in
 * view, so coming back to the fragment reuses the same inputs and keeps what was typed. saveInfo
 * walks editTexts and spinners in the order of ids/editKeys and spinnerID/spinnerKeys, so the i-th
 * view's value goes out under the i-th key. The first unmet required field stops the send. If the
 * reply's status is true the activity's back action leaves the form; otherwise the server's
 * message is shown.
 */
package com.belvoria.prophawk.propertyInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.Constants;
import com.belvoria.prophawk.gui.CEditText;
import com.belvoria.prophawk.propertyInfo.adapter.MySpinnerAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class AddPropertyFragment extends Fragment{
    /**
     * Must stay aligned by index with editKeys: the text of ids[k] is sent as editKeys[k], and
     * both arrays hold 14 entries.
     */
    int[] ids={R.id.address,R.id.city,R.id.state,R.id.zip,R.id.sqft,R.id.bedroom,R.id.bathroom,R.id.size,R.id.date,R.id.purchasePrice,R.id.hardCost,R.id.salesPrice,R.id.backTaxes,R.id.nsp};
    String[] editKeys={"property_location_address","property_location_city","property_location_state","property_location_zip","square_feet","bedrooms","bathrooms","lot_size","purchase_date","price_purchase","hard_costs","price_sale","back_taxes","leins_or_np_fees"};
    /**
     * Aligned by index with spinnerID, spinnerHint and items.
     */
    String[] spinnerKeys={"year_built","status_id","real_estate_commission"};
    int[] spinnerID={R.id.year,R.id.status,R.id.salesCommission};
    ArrayList<CEditText> editTexts;
    ArrayList<Spinner> spinners;
    View view;
    String[] spinnerHint = {"Year build","Status*","Sales Commission"};
    /**
     * One option list per spinner, in spinnerID order.
     */
    ArrayList<ArrayList<String>> items = new ArrayList<>(Arrays.asList(Constants.getInstance().yearArray,Constants.getInstance().statusString,Constants.getInstance().commission));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((HomeActivity)getActivity()).setMysTitle("Add Property");
        // With a cached view the lists and listeners already exist; rebuilding them would attach
        // duplicate listeners and discard the user's input.
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_add_property, container, false);
            editTexts=new ArrayList<CEditText>();
            for (int id: ids) {
                final CEditText editText=(CEditText) view.findViewById(id);
                editTexts.add(editText);
                // The date field is filled through a picker on click.
                if(id==R.id.date){
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AMA.showdatepicker(editText,getActivity());
                        }
                    });
                }
            }
            spinners=new ArrayList<Spinner>();
            int i = 0;
            for (int id: spinnerID) {
                Spinner spinner=(Spinner)view.findViewById(id);
                // The counter i pairs each spinner with its own option list and hint.
                spinner.setAdapter(new MySpinnerAdapter(getActivity(),items.get(i),spinnerHint[i]));
                spinners.add(spinner);
                i++;
            }
            view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveInfo();
                }
            });
        }
        return view;
    }

    void saveInfo(){
        int i=0;
        RequestParams params=new RequestParams();
        for (CEditText editText : editTexts) {
            String hint=editText.getHint().toString();
            // A required field is marked by an asterisk in its hint; an empty "Zip*" shows "Please
            // enter Zip". The first missing field returns, so nothing is sent.
            if (hint.contains("*") && editText.isEmpty()) {
                AMA.showAlert(getActivity(),"Please enter " + hint.replace("*", ""));
                return;
            } else{
                // i advances with each field sent; this matches the list order because any failure
                // returns before the loop ends.
                params.put(editKeys[i++], editText.realText());
            }
        }
        i=0;
        for (Spinner spinner : spinners) {
            MySpinnerAdapter mySpinnerAdapter=(MySpinnerAdapter)spinner.getAdapter();
            String value=mySpinnerAdapter.getSelectedItem(spinner.getSelectedItemPosition());
            // A null from the adapter counts as no choice made and blocks saving, for every
            // spinner.
            if(value==null){
                AMA.showAlert(getActivity(),"Please choose "+mySpinnerAdapter.hint);
                return;
            } else {
                if(spinner.getId()==R.id.status){
                    // Status sends a value from statusValue instead of the label. The -1 offset
                    // treats position 0 as the hint row, so position 3 sends statusValue.get(2).
                    params.put(spinnerKeys[i], Constants.getInstance().statusValue.get(spinner.getSelectedItemPosition()-1));
                } else {
                    params.put(spinnerKeys[i],value);
                }
                i++;
            }
        }
        API.post("addProperty", params, AMA.User_ID,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                if(jsonObject.optBoolean("status")){
                    getActivity().onBackPressed();
                } else{
                    AMA.showAlert(getActivity(), jsonObject.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Empties every text field and moves each spinner back to its first row.
     */
    void clearForm(){
        for (CEditText editText : editTexts) {
            editText .setText("");
        }
        for (Spinner spinner : spinners) {
            spinner.setSelection(0);
        }
    }
}
