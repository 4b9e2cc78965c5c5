/*
 * Shows a bid's details: a header view passed in by the caller, above a grid of five actions. A
 * tap on a grid item is matched by its label. Comments shows an inline form that posts to
 * bidPurpose. Drive Report, Purchase Analysis and Title Info push new fragments, and the profile
 * sheet opens a PDF. The bid id, the info map and bidLive are passed on to the screens it opens.
 * It also holds image-picking code that stores the chosen file path in imagePath and draws it into
 * imageView.
 */
package com.belvoria.prophawk.rowdy_bid_live;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ExpandableHeightGridView;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.driveReport.FlsDriveReport;
import com.belvoria.prophawk.interfaces.BidLiveInterface;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.belvoria.prophawk.purchase_analysis.PurchaseAnalysis;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONObject;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

public class RowdyBidInfo extends FragmentManagePermission implements GridAdapter.CustomButtonListener {

    /**
     * onButtonClickListner compares values[position] against these literals, so renaming an entry
     * needs the same change there.
     */
    String[] values = {"Comments","Drive Report","Purchase Analysis","Roddy Profile Sheet","Title Info"};
    /**
     * view caches the inflated layout; sView is the caller's header view, added to the container
     * once.
     */
    View view,sView;
    LinearLayout subll;
    String bid_id;
    String imagePath;

    ExpandableHeightGridView gridView;

    /**
     * Public and assigned from outside; the picker and result paths check it for null before
     * drawing.
     */
    public ImageView imageView;
    public BidLiveInterface bidLive;
    /**
     * Only the "Table_Name" and "ID" keys are read. Only the Comments path checks the map for
     * null.
     */
    public HashMap<String,String> info;

    /**
     * The id and header view are kept in plain fields, not fragment arguments, so they exist only
     * on this instance.
     */
    public static RowdyBidInfo newInstance(String id,View v) {
        RowdyBidInfo fragment = new RowdyBidInfo();
        fragment.sView = v;
        fragment.bid_id = id;
        return fragment;
    }

    public RowdyBidInfo() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((HomeActivity)getActivity()).setMysTitle("Bid Info");

        // The layout is built once, so the header view and grid adapter are not added again when
        // the fragment is shown anew.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_bid_info, container, false);

            LinearLayout layout = view.findViewById(R.id.container);
            subll = view.findViewById(R.id.sub_container);
            gridView = view.findViewById(R.id.gridView);
            gridView.setExpanded(true);
            if (sView != null){
                layout.addView(sView);
            }

            GridAdapter gridViewAdapter = new GridAdapter(getActivity(), values);
            gridViewAdapter.setCustomButtonListner(this);
            gridView.setAdapter(gridViewAdapter);
            gridView.setVerticalScrollBarEnabled(false);

        }

        return view;
    }

    /**
     * Clears the chosen path and shows the add icon again.
     */
    void setImagePath(){
        imagePath = null;
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
    }

    @Override
    public void onButtonClickListner(int position, View view, ImageView imageButton) {

        // Any tap first clears the inline area, so the comment form disappears when another item
        // is chosen and stays empty for items that open new screens.
        subll.removeAllViews();

        if (values[position].equals("Comments")){

            View subview =  getActivity().getLayoutInflater().inflate(R.layout.comment_sub_view, null);

            final EditText name = subview.findViewById(R.id.editText);

            MaterialRippleLayout ripple_login = subview.findViewById(R.id.ripple_login);

            ripple_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (name.getText().toString().isEmpty()){
                        AMA.showAlert(getActivity(),"Please fill comment field first!");
                    }else {
                        RequestParams params = new RequestParams();
                        params.put("purpose", "comment");
                        params.put("bid_id", bid_id);
                        // Without info, the request carries only purpose, bid_id and comment; with
                        // it, the map's "ID" is sent as auction_type.
                        if (info != null){
                            params.put("Table_Name", info.get("Table_Name"));
                            params.put("auction_type", info.get("ID"));
                        }
                        params.put("comment", name.getText().toString());
                        saveInfo(params);
                        // The box is cleared as soon as the request is queued, before the server
                        // answers.
                        name.setText("");
                    }

                }
            });
            subll.addView(subview);
        }else if (values[position].equals("Drive Report")){
            FlsDriveReport fragmentDemo = FlsDriveReport.newInstance(bid_id,"Bid");
            fragmentDemo.info = info;
            ((HomeActivity) getActivity()).addFragment(fragmentDemo, false);
        }else if (values[position].equals("Purchase Analysis")){

            // The table name and bidLive are passed on so a saved analysis can refresh the data
            // behind this bid.
            PurchaseAnalysis fragmentDemo = PurchaseAnalysis.newInstance(bid_id,info.get("Table_Name"));
            fragmentDemo.bidLive = bidLive;
            ((HomeActivity) getActivity()).addFragment(fragmentDemo, false);
        }else if (values[position].equals("Roddy Profile Sheet")){
            AMA.openPDFUrl(getActivity(),info.get("Table_Name"),bid_id);
        }else if (values[position].equals("Title Info")){
            TitleInfo fragmentDemo = TitleInfo.newInstance(bid_id);
            ((HomeActivity) getActivity()).addFragment(fragmentDemo, false);
        }

    }

    /**
     * Opens a single-image picker once READ_EXTERNAL_STORAGE is granted. If it must be requested,
     * the picker starts on the UI thread after the grant. A denial shows an alert, and a permanent
     * denial does nothing.
     */
    private void selectImage() {

        if (!isPermissionGranted(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)){
            askCompactPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionResult() {
                @Override
                public void permissionGranted() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme)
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
            new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme)
                    .setLimit(1)
                    .build()
                    .startActivity();
        }


    }

    private class MyPickListener implements Picker.PickListener{

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            // Only the first picked image is used. A null path resets the view to the add icon,
            // and an empty list changes nothing.
            if (images.size() > 0){
                imagePath = images.get(0).path;
                if (imagePath != null) {
                    if (imageView != null) {
                        Picasso.get().load(new File(imagePath)).fit().centerCrop().into(imageView);
                    }
                } else {
                    if (imageView != null) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
                    }
                }
            }
        }

        @Override
        public void onCancel() {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 uses a fixed temp.png path on external storage, and code 2 resolves the returned
        // content Uri. Any other code or a cancel keeps the old imagePath, but the view is still
        // redrawn from it below.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                imagePath = Environment.getExternalStorageDirectory()
                        + "/temp.png";
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            Uri selectedImageUri = data.getData();
            imagePath = getPath(selectedImageUri);
        }

        if (imagePath != null){
            if (imageView != null){
                Picasso.get().load(new File(imagePath)).fit().centerCrop().into(imageView);
            }
        }else {
            if (imageView != null){
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.addicon));
            }
        }
    }

    /**
     * Looks up the MediaStore DATA column for the Uri and returns the file path from the first
     * row.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Posts the given params to bidPurpose and shows the server's "msg" on any successful HTTP
     * reply, whatever its status. A failure shows a request-failed error.
     */
    void saveInfo(RequestParams params){

        ProgressBar.showProgress(getActivity());
        API.post("bidPurpose", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                AMA.showAlert(getActivity(),jsonObject.optString("msg"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });
    }
}
