/*
 * Collects a receipt amount and location for one property, gets receipt images from the camera
 * screen or a gallery picker, and hands everything to a background upload service. The property
 * id, screen title and upload URL come from the arguments bundle set by newInstance and are read
 * once when the view is first built. The save button opens the image choice only after both text
 * fields are filled. Either image path fills imagesPath and then calls uploadImage, which reads
 * the two fields again, so the fields must still hold the entered values at that point.
 */
package com.belvoria.prophawk.propertyInfo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.UploadFiles;
import com.belvoria.prophawk.camera.MyCamera;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

/**
 * Extends the permission-helper fragment, which supplies the isPermissionsGranted,
 * askCompactPermissions and askCompactPermission calls used in selectImage.
 */
public class SaveReceipt extends FragmentManagePermission {
    View view;
    String headtitle, url,p_id;
    /**
     * Stores the three values in the arguments bundle rather than in fields, so they can be read
     * back in onCreateView after the system recreates the fragment.
     */
    public static SaveReceipt newInstance(String p_id,String headtitle,String url) {
        SaveReceipt fragment = new SaveReceipt();
        Bundle args = new Bundle();
        args.putString("url",url);
        args.putString("headtitle",headtitle);
        args.putString("p_id",p_id);
        fragment.setArguments(args);
        return fragment;
    }

    public SaveReceipt() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        if(view==null) {
            // This block runs only while view is null, so arguments are read and listeners
            // attached once; later calls return the cached view with its field contents intact.
            url=getArguments().getString("url");
            headtitle=getArguments().getString("headtitle");
            p_id=getArguments().getString("p_id");
            view = inflater.inflate(R.layout.fragment_save_receipt, container, false);
            ((HomeActivity)getActivity()).setMysTitle(headtitle);
            // These fields are read again in uploadImage when the images arrive, not only in the
            // click check below.
            amount=(EditText) view.findViewById(R.id.amount);
            location=(EditText) view.findViewById(R.id.location);

            MaterialRippleLayout ripple_message = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            ripple_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both fields must be non-empty; text made only of spaces still counts as
                    // filled.
                    if(!amount.getText().toString().isEmpty() && !location.getText().toString().isEmpty())
                        selectImage();
                    else
                        AMA.showAlert(getActivity(),"Please fill all fields first");

                }
            });

        // Keeps the amount in money form: beforeTextChanged saves the text as it was, and
        // afterTextChanged puts that saved text back when the edited text fails isValid.
        amount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.d("befor", String.valueOf(s));
                // Holds the text from just before the edit, which is what gets restored if the new
                // text is rejected.
                textAmount = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restore the previous text when the input is not a valid amount
                if (!isValid(amount)) {
                    Log.d("befor", String.valueOf(s.toString()));

                    if(!amount.getText().equals(""))
                        amount.setText(textAmount);


                    // setText moves the cursor to the start, so it is put back at the end. The
                    // restored text passes isValid, so the nested watcher call that setText
                    // triggers changes nothing.
                    amount.setSelection(amount.getText().length());

                }
            }
        });
        }
        return view;
    }

    /**
     * Request code matched in onActivityResult to recognise the result of the camera screen.
     */
    static int CAMERA_REQUEST =100;
    EditText amount,location;
    String textAmount ="";
    /**
     * Receives the gallery picker result. It replaces any earlier imagesPath with the picked paths
     * and uploads them. An empty pick or a cancel only shows an alert.
     */
    private class MyPickListener implements Picker.PickListener {
        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            if(images.size()>0){

                imagesPath =new ArrayList<>();
                for (ImageEntry entry: images) {
                    imagesPath.add(entry.path);
                }
                uploadImage();

            }
            else
                AMA.showAlert(getActivity(),"Please choose images for upload");

        }

        @Override
        public void onCancel() {

            AMA.showAlert(getActivity(),"Please choose images for upload");
        }
    }

    /**
     * An empty field returns true, so the user can clear the amount. For any other text the whole
     * string must match the pattern below.
     */
    public boolean isValid(EditText deciamlVal) throws NumberFormatException
    {
        if(deciamlVal.getText().toString().length()>0){
            String userInput= "" +deciamlVal.getText().toString();

            // Allows digits with an optional dot and at most two decimals. For example "12",
            // "12.5", "12." and "." pass, while "12.345" and "1a" fail.
            if (userInput.matches("^[0-9]*(\\.([0-9]{0,2})?)?$")) {
                return true;
            }
            else {
                return false;
            }
        }
        else
            return true;

    }

    /**
     * The item index in the click handler follows the order of items: 0 camera, 1 gallery, 2
     * cancel.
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


                    // The camera path needs both camera and storage-write permission. If either is
                    // missing, it asks for both and starts the camera only from the granted
                    // callback.
                    if (!isPermissionsGranted (getActivity(),new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}))

                    {
                        askCompactPermissions (new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResult () {
                            @Override
                            public void permissionGranted () {

                                // Posts the start to the UI thread so startActivityForResult runs
                                // there, whatever thread delivers the permission callback.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent cameraIntent = new Intent(getActivity(), MyCamera.class);
                                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                    }
                                });
                            }

                            @Override
                            public void permissionDenied () {
                                AMA.showAlert(getActivity(),"Please allow AMA app to access camera!");
                            }

                            // When the permission is denied for good, nothing is shown and no
                            // image is taken.
                            @Override
                            public void permissionForeverDienid () {
                            }
                        });
                    }
                    else
                    {

                        Intent cameraIntent = new Intent(getActivity(), MyCamera.class);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);

                    }




                }
                else if (item == 1) {


                        // The gallery path needs only read access to storage.
                        if (!isPermissionGranted (getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            askCompactPermission (Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionResult () {
                                @Override
                                public void permissionGranted () {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each pick gets a new listener, which uploads as soon
                                            // as images are chosen.
                                            new Picker.Builder(getActivity(), new SaveReceipt.MyPickListener(), R.style.MIP_theme)
                                                    .build()
                                                    .startActivity(); ;
                                        }
                                    });
                                }

                                @Override
                                public void permissionDenied () {
                                    AMA.showAlert(getActivity(),"Please allow AMA app to access photos!");
                                }

                                @Override
                                public void permissionForeverDienid () {
                                }
                            });
                        }
                        else
                        {
                            new Picker.Builder(getActivity(), new SaveReceipt.MyPickListener(), R.style.MIP_theme)
                                    .build()
                                    .startActivity(); ;
                        }

                }
                else if (item == 2) {
                    // Cancel only closes the dialog.
                    if(dialog!=null) {
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera screen is expected to return its file paths as a string list under
        // "imagePath". Any other outcome, including a different request code or a cancelled
        // camera, shows the alert.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && data.getStringArrayListExtra("imagePath")!=null) {


            imagesPath =data.getStringArrayListExtra("imagePath");
            if(imagesPath.size()>0)
            {
                uploadImage();
            }
            else
                AMA.showAlert(getActivity(),"Please choose images for upload");
        }
        else
            AMA.showAlert(getActivity(),"Please choose images for upload");

    }

    /**
     * Filled by either the camera result or the picker; null until the first images arrive.
     */
    ArrayList<String> imagesPath;

    /**
     * Builds the upload request from the current field values and images. Each file goes under an
     * indexed key, so two images become "count0" and "count1". A file that cannot be added is
     * logged and skipped, and the rest are still added.
     */
    void uploadImage() {

        System.out.println("In Save Receipt Images are "+imagesPath);

        RequestParams params = new RequestParams();
        params.put("Property_ID",p_id);
        params.put("Amount",amount.getText().toString());
        params.put("Location",location.getText().toString());
        params.put("User_ID", AMA.User_ID);
        if(imagesPath!=null) {
            for (int i = 0; i < imagesPath.size(); i++) {
                try {
                    params.put("count" + (i), new File(imagesPath.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }



        // The upload runs in the UploadFiles service, so the fragment does not wait for it. The
        // params travel as a Serializable extra, along with the URL from the arguments and the
        // user id.
        Intent intent = new Intent(getActivity(), UploadFiles.class);
        intent.putExtra("url",url);
        intent.putExtra("user_id", AMA.User_ID);
        intent.putExtra("params", params);
        getActivity().startService(intent);


    }

}
