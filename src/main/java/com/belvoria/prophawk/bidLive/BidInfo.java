/*
 * Shows the detail screen for one bid and the actions that record what happened to it. The row
 * view passed to newInstance sits at the top. Below it, a grid of labelled buttons either sends a
 * request at once or opens a small form in subll. Every request is a form tagged with a "purpose"
 * value and goes through saveInfo to the "bidPurpose" endpoint. The caller must set bid_id, sView
 * and info before the view is built. The purchase form shares imageView and imagePath with the
 * image picker callbacks, which store and preview the chosen photo.
 */
package com.belvoria.prophawk.bidLive;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ExpandableHeightGridView;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONObject;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

public class BidInfo extends FragmentManagePermission implements GridAdapter.CustomButtonListener {

    View view;
    /**
     * Auction record assigned by the caller after newInstance. Its "Table_Name" and "ID" entries
     * go into each request when it is non-null.
     */
    public HashMap<String,String> info;
    /**
     * Path of the photo chosen for the purchase form. Null means no photo is attached and the
     * placeholder icon is shown.
     */
    String bid_id, imagePath;
    ExpandableHeightGridView gridView;
    View sView;

    /**
     * Holds the single sub-form currently on screen. Every button press empties it first.
     */
    LinearLayout subll;
    /**
     * Button labels. The grid position indexes this array and onButtonClickListner matches on the
     * label text, so renaming an entry means changing the matching branch too.
     */
    String[] values ={"Start Bid Time", "Stop Bid Time", "Comments", "Purchased By","Jordan Profile Sheet"};
    /**
     * Preview image in the purchase form. It is reassigned each time that form is inflated.
     */
    public ImageView imageView;
    /**
     * Stores the bid id and row view directly on the new fragment. The info map is assigned
     * separately by the caller.
     */
    public static BidInfo newInstance(String bid_id,View sView){
        BidInfo bidInfo = new BidInfo();
        bidInfo.sView=sView;
        bidInfo.bid_id=bid_id;
        return bidInfo;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. Coming back to this fragment
        // reuses the same view tree, header and adapter instead of adding the header again.
        if (view==null) {
            view = inflater.inflate(R.layout.fragment_bid_info, container, false);

            LinearLayout subView= (LinearLayout) view.findViewById(R.id.container);
            subll= (LinearLayout) view.findViewById(R.id.sub_container);

            gridView = (ExpandableHeightGridView)view.findViewById(R.id.gridView);
            gridView.setExpanded(true);

            // A null sView leaves the header area empty.
            if (sView!=null)
            subView.addView(sView);

            GridAdapter adapter = new GridAdapter(getActivity(), values);
            // Registers this fragment so grid taps arrive in onButtonClickListner.
            adapter.setCustomButtonListner(BidInfo.this);
            gridView.setAdapter(adapter);
            gridView.setVerticalScrollBarEnabled(false);

        }
        return view;
    }

    void setImagePath(){
        imagePath=null;
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
    }
    /**
     * Dispatches on the tapped label. "Comments" and "Purchased By" inflate a form into subll;
     * start and stop send their request immediately; the profile sheet opens a PDF. Clearing subll
     * first means at most one form is shown, so tapping Start while the comment form is open
     * closes that form.
     */
    @Override
    public void onButtonClickListner(int position, View sview, ImageView buttonImage) {
        subll.removeAllViews();


        if (values[position].equals("Comments")){

            View view=getActivity().getLayoutInflater().inflate(R.layout.comment_sub_view,null);
            final EditText name= (EditText) view.findViewById(R.id.editText);
            MaterialRippleLayout ripple_button= (MaterialRippleLayout)view.findViewById(R.id.ripple_login);
            ripple_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // isEmpty only checks length, so a comment made only of spaces is still sent.
                    if (name.getText().toString().isEmpty()){
                        AMA.showAlert(getActivity(),"Please fill comment field first!");
                    }else{

                        RequestParams params= new RequestParams();

                        params.put("purpose","comment");
                        params.put("bid_id",bid_id);
                        // Table_Name and auction_type are sent only when info was assigned. The
                        // same rule applies in every branch below.
                        if (info!=null){
                            params.put("Table_Name",info.get("Table_Name"));
                            params.put("auction_type",info.get("ID"));
                        }
                        params.put("comment",name.getText().toString());

                        saveInfo(params);

                        // The field is cleared as soon as the request is started, before the
                        // server replies.
                        name.setText("");


                    }
                }
            });

            subll.addView(view);
        }else if (values[position].equals("Purchased By")){
            View view=getActivity().getLayoutInflater().inflate(R.layout.purchasedby,null);
            imageView= (ImageView) view.findViewById(R.id.image);
            // The new form shows the placeholder, so no photo of an earlier form stays attached.
            imagePath=null;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the path and icon before the picker opens. Cancelling the picker
                    // therefore leaves no photo attached.
                    setImagePath();
                    selectImage();
                }
            });
            final EditText name= (EditText) view.findViewById(R.id.editText);
            final CheckBox checkBox= (CheckBox) view.findViewById(R.id.checkbox);
            // The checkbox and the name field exclude each other: checking the box clears the
            // name. Clearing it fires onTextChanged with length 0, which does not uncheck the box,
            // so the two listeners do not loop.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b)
                    name.setText("");
                }
            });

            // Typing any character into the name unchecks the box.
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.length()>0)
                    checkBox.setChecked(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            MaterialRippleLayout ripple_button= (MaterialRippleLayout)view.findViewById(R.id.ripple_login);
            ripple_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A purchase is valid when the box is checked or a purchaser name is typed.
                    if (!checkBox.isChecked()&&name.getText().toString().isEmpty()){
                        AMA.showAlert(getActivity(),"Please fill purchaser name");
                    }else{

                        RequestParams params = new RequestParams();

                        params.put("purpose", "purchase");
                        params.put("bid_id", bid_id);
                        if (info!=null){
                            params.put("Table_Name",info.get("Table_Name"));
                            params.put("auction_type",info.get("ID"));
                        }

                        // The checkbox state is sent as the strings "on" or "off".
                        String status;
                        if (checkBox.isChecked())
                            status="on";
                        else
                            status="off";
                        params.put("we_bought", status);
                        params.put("Purchased_By",name.getText().toString());

                        // If the file cannot be found, the trace is printed and the request is
                        // sent without the image.
                        if (imagePath!=null){
                            try {
                                params.put("image", new File(imagePath));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        saveInfo(params);

                        // Resets the whole form, including the photo, right after the request
                        // starts.
                        checkBox.setChecked(false);
                        name.setText("");
                        setImagePath();
                    }


                }
            });

            subll.addView(view);
        }else if (values[position].equals("Start Bid Time")){
            RequestParams params = new RequestParams();

            params.put("purpose","start");
            params.put("bid_id",bid_id);
            if (info!=null){
                params.put("Table_Name",info.get("Table_Name"));
                params.put("auction_type",info.get("ID"));
            }

            saveInfo(params);
        }else if (values[position].equals("Stop Bid Time")){
            RequestParams params = new RequestParams();

            params.put("purpose","stop");
            params.put("bid_id",bid_id);
            if (info!=null){
                params.put("Table_Name",info.get("Table_Name"));
                params.put("auction_type",info.get("ID"));
            }

            saveInfo(params);
        }else if (values[position].equals("Jordan Profile Sheet")){

            // Opens the PDF for this bid from the auction table name. No request goes through
            // saveInfo here.
            // Without info there is no table name to build the PDF's address from.
            if (info!=null)
                AMA.openPDFUrl(getActivity(),info.get("Table_Name"),bid_id);
        }
    }

    /**
     * Posts the form with AMA.User_ID and hides the progress spinner on both outcomes. On success
     * it shows the reply's "msg" field whatever its status. On failure it hands the body and error
     * to AMA.showErrorRequestFailed.
     */
    void saveInfo(RequestParams params){

        ProgressBar.showProgress(getActivity());

        API.post("bidPurpose", params,AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                JSONObject object=AMA.getJson(new String(bytes));
                AMA.showAlert(getActivity(),object.optString("msg"));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(bytes,throwable);
            }
        });
    }

    /**
     * Opens a single-image picker once READ_EXTERNAL_STORAGE is granted, asking for the permission
     * first if needed. A denial shows an alert; a permanent denial does nothing.
     */
    private void selectImage() {

        if (!isPermissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)){

            askCompactPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionResult() {

                @Override
                public void permissionGranted() {

                    // The picker is started from a Runnable posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme)
                                    .setLimit(1).build().startActivity();
                        }
                    });
                }
                @Override
                public void permissionDenied() {
                    AMA.showAlert(getActivity(), "Please allow AMA app to access photos!");
                }
                @Override
                public void permissionForeverDienid() {

                }
            });

        }else{

            new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme)
                    .setLimit(1).build().startActivity();
        }



    }

    /**
     * Takes the first picked image, stores its path in imagePath and loads it into the preview
     * with Picasso (fit, center-cropped). An image with a null path shows the placeholder instead.
     * An empty list leaves the current state unchanged.
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            if (images.size()>0) {
                imagePath = images.get(0).path;
                if (imagePath != null ) {
                    if (imageView != null)
                        Picasso.get()
                                .load(new File(imagePath))
                                .fit()
                                .centerCrop()
                                .into(imageView);

                } else {
                    if (imageView!=null)
                    imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
                }
            }
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Request code 1 with RESULT_OK takes the photo as temp.png in the external storage root. Code
     * 2 resolves the returned content Uri through getPath. Any other result keeps the current
     * imagePath and just redraws the preview or placeholder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                imagePath = Environment.getExternalStorageDirectory() + "/temp.png";
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            imagePath = getPath(data.getData());
        }
        if (imagePath != null) {
            if (imageView != null)
                Picasso.get()
                        .load(new File(imagePath))
                        .fit()
                        .centerCrop()
                        .into(imageView);

        } else {
            if (imageView!=null)
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
        }
    }
    /**
     * Looks up the MediaStore DATA column for the Uri and returns the value in the first row. It
     * expects the query to return a cursor with at least one row.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
}
