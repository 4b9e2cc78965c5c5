/*
 * Shows one property's summary screen. It fetches the property's details, fills a header with the
 * address, status, image and a labelled text block, then builds a grid of action tiles. The tile
 * labels come from the values array, which shrinks to six entries for users whose stored type is
 * "contractor". Tapping a tile reaches onButtonClickListner, which maps the label to a child
 * screen and pushes it through HomeActivity.addFragment with the property id. The inflated view is
 * kept, so the request and grid setup run only on the first onCreateView.
 */
package com.belvoria.prophawk.propertyInfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.PictureApp.PictureApp;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PropertyDetails extends Fragment implements GridAdapter.CustomButtonListener {

    /**
     * Bundle key under which newInstance stores the property id and onCreate reads it back.
     */
    private static final String PROPERTY_ID = "p_id";
    /**
     * Grid tile labels in display order. onButtonClickListner matches on these exact strings, so
     * renaming one here needs the same change in its branch there.
     */
    String[] values = {"Walk Through", "Take Photos", "Receipt App",
            "Inspection", "Status", "Utilities", "Financial", "Construction", "Files",
            "Escrow", "House Info", "Pictures"};
    GridView listView;
    View view;
    ImageView imageView;
    TextView textView, textName, textStatus;
    /**
     * Property id read in onCreate and passed to the details request and to every child screen.
     */
    private String p_id;

    public PropertyDetails() {

    }

    /**
     * The property id goes into the arguments bundle, which Android keeps when it re-creates the
     * fragment, unlike a constructor argument.
     */
    public static PropertyDetails newInstance(String p_id) {
        PropertyDetails fragment = new PropertyDetails();
        Bundle args = new Bundle();
        args.putString(PROPERTY_ID, p_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            p_id = getArguments().getString(PROPERTY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is cached in a field. When the fragment returns from the back stack, the old
        // view, grid and loaded data are reused and no second request is made; only the title is
        // set again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_property_details, container, false);
            imageView = view.findViewById(R.id.image);
            textView = view.findViewById(R.id.text_desc);
            textName = view.findViewById(R.id.text_name);
            textStatus = view.findViewById(R.id.text_status);
            listView = view.findViewById(R.id.listview);

            // Reads the saved user profile. A "type" of "contractor" swaps in the shorter six-tile
            // list before the request starts, so the adapter built later in showInfo uses it.
            JSONObject UserInfo = AMA.getJson(AMA.LoadStringPreferences("userInfo", getActivity()));
            if (UserInfo.optString("type").equals("contractor")) {
                values = new String[]{"Walk Through", "Take Photos", "Receipt App",
                        "Inspection", "Utilities", "House Info"};
            }
            loadProertyInfo();
        }
        ((HomeActivity) getActivity()).setMysTitle("Property Info");
        return view;
    }

    /**
     * Requests property_details/<p_id> with a progress indicator that is hidden on both success
     * and failure. A response whose "status" is false shows the server's "msg" instead of the
     * details.
     */
    void loadProertyInfo() {
        ProgressBar.showProgress(getActivity());
        API.get("property_details/" + p_id, null, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                JSONObject response = AMA.getJson(new String(responseBody));
                if (response.optBoolean("status")) {
                    showInfo(response);
                } else {
                    AMA.showAlert(getActivity(), response.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }

    /**
     * Gson turns the "info" object into a String map so AMA.getAttributeString can format the five
     * attributes. Each label is paired with its key by index and followed by a newline.
     */
    void showInfo(JSONObject response) {
        JSONObject info = response.optJSONObject("info");
        Gson gson = new Gson();

        HashMap<String, String> map = gson.fromJson(info.toString(), new TypeToken<HashMap<String,
                String>>() {
        }.getType());
        if (map != null) {
            textName.setText(info.optString("property_location_address").toUpperCase());
            System.out.println("HashMap : " + map);

            // keys, labels and separators are parallel lists of five; for example, index 2 shows
            // the "az" value under "List Price".
            List keys = Arrays.asList("status_name", "estProfit", "az", "hard_costs", "ac");
            List labels = Arrays.asList("Property Status", "Estimate Profit", "List Price",
                    "Hard Cost", "List Date");
            List keyValueSeparator = Arrays.asList("\n", "\n", "\n", "\n", "\n");

            textView.setText(AMA.getAttributeString(getActivity(), map, keys, labels,
                    keyValueSeparator));
            textStatus.setText(map.get("status_name"));
        } else {
            Log.e("PROPERTY DETAILS", "MAP IS NULL");
        }

        // The image and grid are set up even when the map is null, so the tiles still appear
        // without the attribute text.
        Picasso.get().load(info.optString("propertyImage")).into(imageView);
        // The adapter gets the current values array, so the positions it reports back to
        // onButtonClickListner index into that same array.
        GridAdapter adapter = new GridAdapter(getActivity(), values);
        adapter.setCustomButtonListner(PropertyDetails.this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onButtonClickListner(int position, View view, ImageView image) {
        Log.e("BUTTON", "position " + position + ": " + values[position] + " tag:" + view.getTag());
        if (values[position].equals("Walk Through")) {
            ((HomeActivity) getActivity()).addFragment(Walkthrough.newInstance(p_id), false);
        } else if (values[position].equals("Status")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.
                    newInstance(p_id, "Status", "getPropertyStatusInfo"), false);
        } else if (values[position].equals("Financial")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.newInstance(p_id, "Financial",
                    "getPropertyFinancialInfo"), false);
        } else if (values[position].equals("Construction")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.newInstance(p_id,
                    "Construction", "getPropertyConstructionInfo"), false);

        } else if (values[position].equals("Files")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.newInstance(p_id, "Files",
                    "getPropertyFilesInfo"), false);

        } else if (values[position].equals("House Info")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.newInstance(p_id,
                    "House Info", "getPropertyOccupancyInfo"), false);
        } else if (values[position].equals("Escrow")) {
            ((HomeActivity) getActivity()).addFragment(StatusInfo.newInstance(p_id, "Escrow",
                    "getPropertyEscrowInfo"), false);

        } else if (values[position].equals("QRF")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.property-portal.example/" +
                    "inventory/tcpdf/quote_request.php?property_id=" + p_id + "&user_id=" + AMA.User_ID)));

        } else if (values[position].equals("Receipt App")) {
            ((HomeActivity) getActivity()).addFragment(SaveReceipt.newInstance(p_id,
                    "Receipt App", "savePropertyReceipt"), false);

        } else if (values[position].equals("Take Photos")) {
            ((HomeActivity) getActivity()).addFragment(PictureApp.newInstance(p_id,
                    "Property", "savePictureAPI"), false);

        } else if (values[position].equals("Utilities")) {
            ((HomeActivity) getActivity()).addFragment(PropertyUtility.newInstance(p_id,
                    "Utilities", "getPropertyUtilityInfo"), false);

        } else if (values[position].equals("Pictures")) {
            ((HomeActivity) getActivity()).addFragment(DriveReport.newInstance(p_id, "Property"), false);
        } else if (values[position].equals("Inspection")) {
            ((HomeActivity) getActivity()).addFragment(Inspection.newInstance(p_id, "Inspection"), false);
        }
    }

    /**
     * Acts only on RESULT_OK with several items returned as ClipData. Each item's URI is collected
     * and its file path logged; a single item carried only in getData is not handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data.getClipData() != null) {
                final ClipData imagePathList = data.getClipData();
                ArrayList<Uri> imagePathU = new ArrayList<>();
                for (int i = 0; i < imagePathList.getItemCount(); i++) {
                    Uri uri = imagePathList.getItemAt(i).getUri();
                    imagePathU.add(uri);
                    Log.e("Path", getRealPathFromURI(getActivity(), uri));
                }
                Log.v("LOG_TAG", "Selected Images" + imagePathU.size());
            }
        }
    }

    /**
     * Finds a content URI's file path by reading the MediaStore DATA column of the first row. The
     * cursor is closed in the finally block whether the lookup returns or throws.
     */
    String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
