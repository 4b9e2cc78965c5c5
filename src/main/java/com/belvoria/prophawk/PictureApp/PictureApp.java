/*
 * A fragment that attaches photos, a description and categories to a record and hands them to the
 * UploadFiles service together with the device location. newInstance stores the record id, the
 * type and the upload URL as arguments, and onCreate reads them back. For types other than CRM,
 * onCreateView keeps the view hidden until loadInfo has fetched the category list, and for Bid the
 * extra dropdowns, from the server. Photos come from the NewCamera activity result or from the
 * gallery picker listener, and both store their paths in imagesPath. saveInfo then builds the
 * request parameters, starts the service, clears the form and navigates back.
 */
package com.belvoria.prophawk.PictureApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.UploadFiles;
import com.belvoria.prophawk.Utils.UtilLocation;
import com.belvoria.prophawk.camera.NewCamera;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONObject;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

/**
 * Handles clicks on both the image and the save ripple, and listens for selections on the category
 * spinner.
 */
public class PictureApp extends FragmentManagePermission implements View.OnClickListener,AdapterView.OnItemSelectedListener {
    Spinner category;
    EditText otherCategory;
    TextView total;
    MaterialRippleLayout login;
    ImageView imageView;
    EditText desc;
    /**
     * Record id from the arguments; it is sent as the URL suffix in loadInfo and as Property_ID in
     * saveInfo.
     */
    String bid_id;
    /**
     * Request code that links startActivityForResult calls for NewCamera with the check in
     * onActivityResult.
     */
    public static int CAMERA_REQUEST=100;
    View view;
    /**
     * type chooses the flow: "CRM" hides the category, "Bid" adds dropdowns, and any other value
     * loads only the category list. url is handed unchanged to UploadFiles as the upload target.
     */
    String type,url;

    /**
     * Set only from saved state in onCreate and saved again in onSaveInstanceState; its Table_Name
     * key goes out with both loadInfo and saveInfo, and its ID key is sent as auction_type.
     */
    public HashMap<String,String> info;
    /**
     * Paths of the latest photo selection; each new selection replaces the previous list, and
     * saveInfo resets it to null after starting the upload.
     */
    ArrayList<String> imagesPath;
    LinearLayout spinner_container;
    public static PictureApp newInstance(String bid_id,String type,String url) {
        PictureApp fragment = new PictureApp();
        Bundle args=new Bundle();
        args.putString("bid_id",bid_id);
        args.putString("type",type);
        args.putString("url",url);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * getArguments() must be non-null here, which only holds when the fragment was created through
     * newInstance.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        bid_id=getArguments().getString("bid_id");
        type=getArguments().getString("type");
        url=getArguments().getString("url");
        if(savedInstanceState!=null)
            info=(HashMap<String,String>)savedInstanceState.getSerializable("info");
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("info",info);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_save:
                this.saveInfo();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // The save item is handled, but the method still returns false instead of reporting that
        // the event was consumed.
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and cached in the field, so recreating the view
        // keeps the form contents and the dropdowns already loaded, and loadInfo is not called
        // again.
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_picture_app, container, false);
            spinner_container = (LinearLayout) view.findViewById(R.id.spinner_container);
            ((HomeActivity)getActivity()).setMysTitle("Picture App");
            category = (Spinner) view.findViewById(R.id.category);
            total=(TextView)view.findViewById(R.id.total);
            category.setOnItemSelectedListener(this);
            imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setOnClickListener(this);
            otherCategory = (EditText) view.findViewById(R.id.other_category_text);
            desc = (EditText) view.findViewById(R.id.desc);
            login = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            login.setOnClickListener(this);
            // The form stays hidden until loadInfo succeeds; for CRM the category row is removed
            // and the form is shown at once without a server call.
            view.setVisibility(View.INVISIBLE);
            if (this.type.equals("CRM")) {
                view.findViewById(R.id.categoryLabel).setVisibility(View.GONE);
                category.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            } else {
                loadInfo();
            }
        }
        return view;
    }

    /**
     * Calls getPictureCategory/<bid_id> with the id, the type and, when known, Table_Name, using
     * AMA.User_ID as the token. A reply whose status is true fills the category spinner, adds the
     * Bid dropdowns and, when an info object is present, fills in the saved description and
     * category.
     */
    void loadInfo(){
        RequestParams param=new RequestParams();
        param.put("id",bid_id);
        param.put("type",type);
        if(info!=null && info.get("Table_Name")!=null){
            param.put("Table_Name",info.get("Table_Name"));
        }
        API.get("getPictureCategory/"+bid_id, param, AMA.User_ID, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    JSONObject json = AMA.getJson(new String(responseBody));
                    // A false or missing status shows the server's msg; parsing errors, including
                    // a missing "list" array, fall through to the catch and show a generic retry
                    // alert.
                    if(json.optBoolean("status")){
                        if(type.equals("Bid"))
                        addSpinner(json.optJSONArray("dropdowns"),json.optJSONObject("selected"));

                        JSONArray array=json.optJSONArray("list");
                        Gson gson = new Gson();
                        ArrayList<HashMap<String, String>> data = gson.fromJson(array.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType());
                        SpinnerAdapter adapter=new SpinnerAdapter(getActivity(),R.layout.spinnerdrop_down,data,R.drawable.category);
                        category.setAdapter(adapter);
                        view.setVisibility(View.VISIBLE);
                        if(json.optJSONObject("info")!=null && !json.optJSONObject("info").toString().equals("")){
                            JSONObject Object=json.optJSONObject("info");
                            desc.setText(Object.optString("Description"));
                            // Finds the saved category by id: with ids ["3","5","9"] and
                            // Category_ID "5" the loop stops at 1, while "7" runs the loop to 3,
                            // which is reset to the first entry.
                            int position=0;
                            for(HashMap<String, String> m:data){

                                // Every category entry must have an "id" key, or equals is called
                                // on null and the catch shows the retry alert.
                                if(m.get("id").equals(Object.optString("Category_ID")))
                                    break;
                                position++;
                            }
                            if(position>=data.size()){
                                position=0;
                            }
                            category.setSelection(position);
                        }
                    }else{
                        AMA.showAlert(getActivity(),json.optString("msg"));
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    AMA.showAlert(getActivity(),"Please try again");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure is only printed, so the form stays invisible and no alert is shown.
                System.out.println("Error is: "+error.toString()+"\n"+(responseBody==null?"":new String(responseBody)));
            }




        });
    }

    @Override
    public void onClick(View v) {
        // Tapping the image opens the photo chooser; any other view registered with this listener,
        // here the save ripple, saves.
        if(v.getId()==imageView.getId()){
            selectImage();
        }else{
            saveInfo();
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections are only logged; saveInfo reads the selected positions straight from the
        // spinners when saving.
        if(view.getId()==category.getId()){
            Log.e("SPINNER","Spinner item of category");
        }else{
            Log.e("SPINNER","Spinner item not of category "+id+" spinner id is"+category.getId());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    void saveInfo(){

        // Saving needs a last known location: without one, a settings prompt is shown when GPS is
        // off or a wait message when it is on, and nothing is sent.
        Location location=UtilLocation.getLastKnownLoaction(false,getActivity());
        if(location==null){
            if(!AMA.isGPSEnabled(getActivity())){
                AMA.showSettingAlert(getActivity());
            }else{
                AMA.showAlert(getActivity(),"Please wait while we are getting your location.");
            }

            return ;
        }

        RequestParams param=new RequestParams();
        // Each Bid dropdown adds its selected id under the key stored as its tag by addSpinner; an
        // empty id leaves that key out.
        if(type.equals("Bid") && views!=null) {
            for (int i=0;i<views.size();i++) {
                Spinner spinner=(Spinner)views.get(i).findViewById(R.id.spinner);
                String s=((SpinnerAdapter)spinner.getAdapter()).getSelectedItemID(spinner.getSelectedItemPosition());
                if(!s.equals(""))
                    param.put((String)spinner.getTag(),s);
            }
        }
        if(!this.type.equals("CRM") && category.getAdapter()!=null) {
            String s=((SpinnerAdapter)category.getAdapter()).getSelectedItemName(category.getSelectedItemPosition());
            // The category is sent only when a description was typed; if "Other" is chosen, the
            // text typed for it is sent instead, and when that text is empty no category is sent.
            if (desc.getText().toString().length() > 0 && (!s.equals("Other")||otherCategory.getText().toString().length()>0) && !this.type.equals("CRM") ) {
                param.put("category", s.equals("Other") ? otherCategory.getText().toString() : s);
            }
        }
        param.put("Property_ID", bid_id);

        if(location!=null){
            param.put("Latitude",location.getLatitude());
            param.put("Longitude",location.getLongitude());
        }

        if (desc.getText() != null) {
            param.put("Description", desc.getText().toString());
        }
        param.put("User_ID", AMA.User_ID);
        param.put("Type",  type);
        if(info!=null) {
            param.put("Table_Name", info.get("Table_Name"));
            param.put("auction_type", info.get("ID"));
        }
        System.out.println("URL is : "+url);
        // The upload runs in the UploadFiles service, so the fragment does not wait for the
        // result; the parameters, user id, URL and any image paths travel as intent extras.
        final Intent mServiceIntent = new Intent(getActivity(), UploadFiles.class);
        mServiceIntent.putExtra("url", url);
        mServiceIntent.putExtra("user_id",AMA.User_ID);
        mServiceIntent.putExtra("params", param);
        if(imagesPath!=null)
            mServiceIntent.putExtra("imagePaths",imagesPath);

        getActivity().startService(mServiceIntent);
        // The form is reset before leaving the screen; this matters because the cached view and
        // its field values come back if the fragment is shown again.
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.addicon));
        otherCategory.setText("");
        desc.setText("");
        imagesPath=null;
        if(type.equals("Bid") && views!=null)
        for (int i=0;i<views.size();i++) {
            Spinner spinner=(Spinner)views.get(i).findViewById(R.id.spinner);
            if(spinner.getAdapter()!=null)
                spinner.setSelection(0);
        }
        getActivity().onBackPressed();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NewCamera returns its paths under "imagePath"; the first one is shown as the preview,
        // and the total count of images is displayed.
        if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK){
            if(data.getStringArrayListExtra("imagePath")!=null) {

                imagesPath = data.getStringArrayListExtra("imagePath");
                if (imagesPath != null && imagesPath.size()>0) {
                           System.out.println("IN Picture App Array List "+imagesPath);
                          Picasso.get().load(new File(imagesPath.get(0))).fit().centerCrop().into(imageView);

                    total.setText(imagesPath.size()+" Images selected");
                }
            }
        }

    }

    /**
     * Offers camera, gallery or cancel. The camera needs CAMERA and WRITE_EXTERNAL_STORAGE, and
     * the gallery needs READ_EXTERNAL_STORAGE; when these are missing they are requested first,
     * and the screen is opened from the grant callback on the UI thread. Permanent denial does
     * nothing.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Gallery",
                "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    if(!isPermissionsGranted(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})){

                        askCompactPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent cameraIntent = new Intent(getActivity(), NewCamera.class);
                                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                    }
                                });

                            }

                            @Override
                            public void permissionDenied() {
                                AMA.showAlert(getActivity(),"Please allow AMA app to access camera!");
                            }

                            @Override
                            public void permissionForeverDienid() {
                            }
                        });

                    }
                    else {
                        Intent cameraIntent = new Intent(getActivity(), NewCamera.class);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);

                    }

                } else if (item == 1) {
                    if(!isPermissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        askCompactPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme).build().startActivity();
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
                        new Picker.Builder(getActivity(), new MyPickListener(), R.style.MIP_theme).build().startActivity();
                    }
                } else if (item == 2) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Gallery picker callback: a non-empty pick previews the first image, shows the count and
     * replaces imagesPath with every picked path; an empty pick or a cancel only shows an alert.
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            if(images.size()>0) {

                Picasso.get().load(new File(images.get(0).path)).fit().centerCrop().into(imageView);
                total.setText(images.size()+" Images selected");
                imagesPath = new ArrayList<String>();
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(images.get(0).path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                for(ImageEntry img:images)
                    imagesPath.add(img.path);
            }else{
                AMA.showAlert(getActivity(),"Please choose images for upload");
            }

        }

        @Override
        public void onCancel() {
            AMA.showAlert(getActivity(),"Please choose images for upload");
        }
    }

    ArrayList<View>views;
    /**
     * Builds one labelled spinner for each entry of the dropdowns array, using its "title", "list"
     * and "key" fields. The key is stored as the spinner's tag so that saveInfo can send the
     * choice under it, and the initial selection is the id found under that key in selectedObject.
     */
    void addSpinner(JSONArray array,JSONObject selectedObject){
        if(array==null)
            return ;
        // views is replaced on every call, so saveInfo only reads the spinners from the latest
        // call.
        views=new ArrayList<>();
        for(int i=0;i<array.length();i++){
            JSONObject obj=array.optJSONObject(i);
            View view1=getActivity().getLayoutInflater().inflate(R.layout.sub_spinner_view,null);
            ((TextView)view1.findViewById(R.id.titleText)).setText(obj.optString("title"));
            Spinner sp=(Spinner)view1.findViewById(R.id.spinner);
            JSONArray catListarray=obj.optJSONArray("list");
            Gson gson = new Gson();
            // An entry without a "list" array throws here; when called from loadInfo, that reaches
            // its catch and the retry alert.
            ArrayList<HashMap<String, String>> data = gson.fromJson(catListarray.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType());
            sp.setAdapter(new SpinnerAdapter(getActivity(),R.layout.spinnerdrop_down,data,0));
            sp.setTag(obj.optString("key"));
            // Without a selected object each spinner keeps its first entry; a key missing from
            // that object gives "", which matches no id and also selects the first entry.
            if(selectedObject!=null)
                sp.setSelection(getPosition(data,selectedObject.optString(obj.optString("key"))));
            views.add(view1);
            spinner_container.addView(view1);
        }
    }

    /**
     * Returns the index of the first entry whose "id" equals the given id: in ["4","8"], "8" gives
     * 1. Every entry must have an "id" key.
     */
    int getPosition(ArrayList<HashMap<String, String>>list,String id){
        int position=0;
        for(HashMap<String, String> obj:list){
            if(obj.get("id").equals(id)){
                break;
            }
            position++;
        }
        // Falls back to the first entry when no id matches
        if(position>=list.size()){
            position=0;
        }
        return position;
    }
}
