/*
 * Shows a form for recording a transferred check: two spinners filled from the server, an amount,
 * a date and one attached image, all posted to the server together. onCreateView wires up the
 * views and keeps the form hidden until the request in loadInfo returns a true status and both
 * spinner adapters are set. The image path comes either from the picker library's callback or from
 * onActivityResult, and is kept in imagePath for saveCheck. saveCheck checks the fields, sends
 * them as multipart parameters and clears the image and amount after a successful response.
 */
package com.belvoria.prophawk.check;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONObject;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

public class CheckTransfer extends FragmentManagePermission implements View.OnClickListener {


    Spinner company,checksFrom;
    EditText amount,date;
    ImageView imageView;
    View view;
    MaterialRippleLayout login;
    /**
     * Text of the amount field just before its latest change, used to undo an edit that breaks the
     * number format.
     */
    String textAmount="";
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_check_transfer, container, false);
        ((HomeActivity)getActivity()).setMysTitle("Check Transfer");


        company = (Spinner)view.findViewById(R.id.company);
        checksFrom = (Spinner)view.findViewById(R.id.checksFrom);
        amount = (EditText) view.findViewById(R.id.amount);
        date = (EditText) view.findViewById(R.id.date);
        imageView = (ImageView) view.findViewById(R.id.image);

        login = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
        login.setOnClickListener(this);

        date.setOnClickListener(this);
        date.setText(AMA.getDate(null));
        imageView.setOnClickListener(this);
        // Hidden until loadInfo succeeds, so the spinners are not shown before they have the
        // adapters that saveCheck casts and reads.
        view.setVisibility(View.GONE);
        loadInfo();

        // Restore the previous text when the amount is not a valid number with up to two decimals
        amount.addTextChangedListener(new TextWatcher() {
            // Runs before every change, including the restoring setText below, so textAmount holds
            // the text that the next edit starts from.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("befor",s.toString());
                textAmount = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing 5 after 12.34 gives 12.345, which fails the check, so the
                // field goes back to 12.34. This setText re-enters the watcher, which stores the
                // rejected text in textAmount and then validates the restored text.
                if (!isValid(amount)) {

                    Log.d("befor",s.toString());

                    if(!amount.getText().equals("")){
                        amount.setText(textAmount);
                    }

                    // Moves the caret back to the end of the restored text, so the user keeps
                    // typing from there.
                    amount.setSelection(amount.getText().length());

                }
            }
        });


        return view;
    }

    /**
     * Fetches the company list (clist) and the bidder list (blist) for the current user. Each is
     * an array of string-to-string objects that Gson turns into maps for SpinnerAdapter. If status
     * is false or parsing throws, the form stays hidden; a transport failure is reported through
     * AMA.
     */
    void loadInfo(){
        API.get("checkTransfer", null, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject response = new JSONObject(new String(responseBody));
                    if(response.optBoolean("status")){
                        JSONArray jsonCompanies = response.optJSONArray("clist");
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<HashMap<String,String>>>() {}.getType();
                        ArrayList<HashMap<String,String>> companies = gson.fromJson(jsonCompanies.toString(), type);

                        JSONArray jsonCheckFrom = response.optJSONArray("blist");
                        Type type1 = new TypeToken<ArrayList<HashMap<String,String>>>() {}.getType();
                        ArrayList<HashMap<String,String>> checkFrom = gson.fromJson(jsonCheckFrom.toString(), type1);


                        SpinnerAdapter companyAdapter = new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, companies,R.drawable.company);
                        company.setAdapter(companyAdapter);

                        SpinnerAdapter checksFromAdapter = new SpinnerAdapter(getActivity(), R.layout.spinnerdrop_down, checkFrom,R.drawable.person);
                        checksFrom.setAdapter(checksFromAdapter);

                        view.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Either the ripple layout or a view with id btn submits the form; any exception from
        // saveCheck is printed and the form is left as it is.
        if(v.getId() == R.id.ripple_login || v.getId() == R.id.btn){
            System.out.println("Inside click listener 12");
            try {
                saveCheck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(v.getId() == date.getId()){
            AMA.showdatepicker(date,getActivity());
        }else if(v.getId() == imageView.getId()){
            selectImage();
        }

    }
    /**
     * Local path of the attached image. The picker or onActivityResult sets it, and a successful
     * save resets it; saveCheck refuses to send while it is null or empty.
     */
    String imagePath;
    /**
     * Receives the picker's result; with a limit of 1 only the first entry is used, and an empty
     * list leaves the current image untouched.
     */
    private class MyPickListener implements Picker.PickListener{

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            if(images.size() > 0){
                imagePath = images.get(0).path;
                if(imagePath != null) {


                    Picasso.get().load(new File(imagePath)).fit().centerCrop().into(imageView);
                }else{
                    imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.addicon));
                }

            }
        }
        @Override
        public void onCancel() {

        }
    }

    /**
     * Opens the single-image picker, first asking for storage read access if it is missing. A
     * grant launches the picker on the UI thread, a denial shows an alert, and a permanent denial
     * does nothing.
     */
    private void selectImage() {
        if(!isPermissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)){
            askCompactPermission(Manifest.permission.READ_EXTERNAL_STORAGE ,new PermissionResult() {
                @Override
                public void permissionGranted() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Picker.Builder(getActivity(),new MyPickListener(),R.style.MIP_theme)
                                        .setLimit(1)
                                        .build()
                                        .startActivity();
                            }
                        });

                }

                @Override
                public void permissionDenied() {
                    AMA.showAlert(getActivity(),"Please allow AMA app to access photos!");
                }

                @Override
                public void permissionForeverDienid() {

                }
            });
        }else {
            new Picker.Builder(getActivity(),new MyPickListener(),R.style.MIP_theme)
                    .setLimit(1)
                    .build()
                    .startActivity();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            if (requestCode == 1) {
                imagePath = Environment.getExternalStorageDirectory() + "/temp.png";
            }
        }else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {

            Uri selectedImage = data.getData();

            imageView.setImageURI(selectedImage);

            imagePath = getPath(selectedImage);
        }
        if(imagePath != null) {


            Picasso.get().load(new File(imagePath)).fit().centerCrop().into(imageView);
        }else{
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.addicon));
        }
    }

    /**
     * Resolves a media content Uri to its file path by reading the DATA column of the first row
     * returned; the cursor is closed before returning.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Sends the check only when an image path, an amount and a date are all present; otherwise it
     * only shows an alert. Company_ID and Bidder_ID come from the rows selected in the two
     * spinners, From_Bidder_ID is the current user, and the process and transaction types are
     * fixed. Adding the image as a File throws if the file is missing, and that exception reaches
     * onClick.
     */
    void saveCheck() throws Exception {
        if(imagePath != null && imagePath.length()>0 &&
                amount.getText().toString().length()>0 && date.getText().toString().length() > 0
                ){
            RequestParams params = new RequestParams();
            SpinnerAdapter companyAdapter = (SpinnerAdapter)company.getAdapter();
            params.put("Company_ID",companyAdapter.getSelectedItemID(company.getSelectedItemPosition()));
            SpinnerAdapter checkFromAdapter = (SpinnerAdapter)checksFrom.getAdapter();
            params.put("Bidder_ID",checkFromAdapter.getSelectedItemID(checksFrom.getSelectedItemPosition()));
            params.put("From_Bidder_ID", AMA.User_ID);
            params.put("Check_Date",date.getText().toString());
            params.put("Check_Amount",amount.getText().toString());
            params.put("Process_Type","transferred");
            params.put("Transcation_Type","debit");
            params.put("image", new File(imagePath));

            API.post("saveCheck", params, AMA.User_ID, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jobj = AMA.getJson(new String(responseBody));
                    AMA.showAlert(getActivity(),jobj.optString("msg"));
                    // On a true status only the image and amount are cleared; the date and spinner
                    // choices stay for the next check. Clearing the amount also runs the watcher,
                    // and an empty string passes isValid.
                    if(jobj.optBoolean("status")){
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.addicon));
                        imagePath = null;
                        amount.setText("");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // A failed save is only printed; the user gets no alert here.
                    System.out.println("Error is: " + error.toString() + "\n" + (responseBody != null ? new String(responseBody) : ""));
                }
            });


        }else{
            AMA.showAlert(getActivity(),"Please fill all fields first");
        }

    }

    /**
     * Accepts an empty field, or digits with at most one dot followed by up to two digits. For
     * example, 12, 12., .5 and 12.34 pass, while 12.345, 1.2.3 and -1 fail.
     */
    public boolean isValid(EditText editText) {

        if(editText.getText().toString().length()>0) {

            if (!editText.getText().toString().matches("^([0-9]*)(\\.([0-9]{0,2})?)?$")) {
                return false;

            }
            return true;
        }else{

            return true;
        }
    }



}
