/*
 * Shows properties on a Google map around a location and opens a property's details when its
 * marker is tapped. onCreateView starts the map setup, which runs asynchronously, and a property
 * load around the device's location. Picking a place in the search box reloads the list around
 * that place and remembers its id. loadProperties stores the server list in property and calls
 * setMarker, which rebuilds every marker. The map and the list can arrive in either order:
 * setMarker does nothing until mMap is set, and onMapReady draws the markers if the list is
 * already there. Pause, resume and destroy are passed on to the child map fragment.
 */
package com.belvoria.prophawk.map;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterManager;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.driveList.BidDetail;
import com.belvoria.prophawk.modal.AutoCompleteAdapter;
import com.belvoria.prophawk.propertyInfo.PropertyDetails;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Map extends Fragment implements  GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    /**
     * Child map fragment taken from the layout; its lifecycle calls are forwarded by hand below.
     */
    SupportMapFragment mapFragment;

    /**
     * Null until onMapReady runs, and setMarker checks it before drawing.
     */
    GoogleMap mMap;
    private ClusterManager<PropertyItem> mClusterManager;
    View view;
    /**
     * Property rows from the server as string maps; keys read here include Lat, Lng, Status, ID
     * and the address, date and distance fields. Each load replaces the whole list.
     */
    ArrayList<HashMap<String,String>> property;
    AutoCompleteTextView autoCompleteView;
    AutoCompleteAdapter adapter;
    ArrayList<Marker> markerList;
    /**
     * Id of the place picked in the search box; the matching marker gets the star icon on this and
     * every later load.
     */
    String property_id;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so the setup below runs once per fragment instance.
        if(view==null)
        {
            ((HomeActivity)getActivity()).setMysTitle("Property On Map");
            view=inflater.inflate(R.layout.map_layout,container,false);
            autoCompleteView=(AutoCompleteTextView)view.findViewById(R.id.auto_complete);
            // Suggestions start after the first typed character.
            autoCompleteView.setThreshold(1);
            adapter=new AutoCompleteAdapter(getActivity(),R.layout.listitem);
            autoCompleteView.setAdapter(adapter);
            autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The id is stored before the reload so setMarker can highlight that property
                    // when the results arrive.
                    property_id=adapter.getItem(i).getId();
                    loadProperties(adapter.getItem(i).getLatLng().latitude,adapter.getItem(i).getLatLng().longitude);
                    autoCompleteView.setText(adapter.getItem(i).getName());
                    // Puts the cursor at the end of the filled-in name.
                    autoCompleteView.setSelection(autoCompleteView.getText().toString().length());
                }
            });
            // The map setup and the location-based load both run asynchronously and may finish in
            // either order.
            setUpMapIfNeeded();
            loadProperties();

        }
        return view;
    }
    void loadProperties(double lat,double lng)
    {
        RequestParams params=new RequestParams();
        params.put("lat",lat);
        params.put("lng",lng);
        ProgressBar.showProgress(getActivity());
        API.post("getPropertyList", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ProgressBar.hideProgress();
                JSONObject jsonObject = AMA.getJson(new String(response));
                   if(jsonObject.optBoolean("status"))
                   {
                       // The TypeToken keeps the generic list-of-maps type, which Gson needs to
                       // build string maps instead of generic objects.
                       Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
                       property=new Gson().fromJson(jsonObject.optJSONArray("list").toString(),listType);

                       setMarker();
                   }
                else
                   {
                       AMA.showAlert(getActivity(),jsonObject.optString("msg"));

                   }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody,error);
            }
        });

    }
    /**
     * Loads around the device's current location when one is available. Otherwise nothing is
     * loaded in this call: the user is sent to the settings prompt if GPS is off, or told to wait
     * if it is on but has no fix yet.
     */
    void loadProperties()
    {
        GPSTracker tracker=new GPSTracker(getActivity());
        if(tracker.canGetLocation())
        {
            loadProperties(tracker.getLatitude(),tracker.getLongitude());
        }
        else
        {
            if(!AMA.isGPSEnabled(getActivity()))
            {
                AMA.showSettingAlert(getActivity());
            }
            else {
                AMA.showAlert(getActivity(),"Please wait while we are getting your location.");
            }
        }
    }
    /**
     * Converts dp using the screen's physical horizontal density over the 160 dpi baseline; with
     * an xdpi of 320, 48 dp gives round(48 × 2) = 96 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
    /**
     * Only asks for the map while none is set, so repeated calls from onResume after the map is
     * ready do nothing.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {        	
        	mapFragment = (SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.map));
        	mapFragment.getMapAsync(this);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapFragment.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }





    /**
     * Rebuilds all markers from property: the map is cleared, and a new cluster manager is wired
     * to camera changes and marker clicks and given the renderer. Each row adds one item with a
     * status color or the star. Afterwards the camera fits every point.
     */
    public void setMarker() {

        if (mMap != null) {
            mMap.clear();
            mClusterManager=new ClusterManager<>(getActivity(),mMap);
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            mClusterManager.setRenderer(new MyIconRendered(getActivity(), mMap, mClusterManager));


            markerList=new ArrayList<>();




            LatLngBounds.Builder builder=new LatLngBounds.Builder();

            for (HashMap<String,String> item:property) {

                // Lat and Lng come as strings; parseDouble throws on a missing or non-numeric
                // value.
                LatLng latLng=new LatLng(Double.parseDouble(item.get("Lat")),Double.parseDouble(item.get("Lng")));
                // Grey is used for any status other than 1 to 6.
                BitmapDescriptor bitmap=getMarkerIcon("#666666");
                if (item.get("Status").equals("1"))
                {
                    bitmap=getMarkerIcon("#4551DB");
                }
                else if (item.get("Status").equals("2"))
                {
                    bitmap=getMarkerIcon("#F95176");
                }
                else if (item.get("Status").equals("3"))
                {
                    bitmap=getMarkerIcon("#E5B61E");
                }
                else if (item.get("Status").equals("4"))
                {
                    bitmap=getMarkerIcon("#540068");
                }
                else if (item.get("Status").equals("5"))
                {
                    bitmap=getMarkerIcon("#2C9342");
                }
                else if (item.get("Status").equals("6"))
                {
                    bitmap=getMarkerIcon("#290030");
                }
                if (property_id!=null) {
                    // The selected property's star replaces its status color.
                    if (item.get("ID").equals(property_id)) {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.star);
                    }
                }

                PropertyItem offsetItem = new PropertyItem(latLng,bitmap,item.get("ID"));
                mClusterManager.addItem(offsetItem);
                // Every point is added to the bounds, so the camera fit below covers all markers.
                builder.include(latLng);


            }

            // Bounds cannot be built without at least one point
            if (!property.isEmpty()) {
                // Fits the bounds with 30 px of padding on each side.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
            }

            // A tap opens the property details. Returning false leaves the map's default marker
            // handling in place as well.
            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PropertyItem>() {
                @Override
                public boolean onClusterItemClick(PropertyItem propertyItem) {
                    ((HomeActivity)getActivity()).addFragment(PropertyDetails.newInstance(propertyItem.getProperty_id()),false);
                    return false;
                }
            });

        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.e("CLICKED ON","Pos: "+markerList.indexOf(marker));
        HashMap<String, String> obj=property.get(markerList.indexOf(marker));
        ((HomeActivity)getActivity()).addFragment(BidDetail.newInstance(obj.get("ID"),getInfoWindoView(marker)),false);
        marker.hideInfoWindow();
    }
    /**
     * Builds a grey detail row from the property whose list position matches the marker's position
     * in markerList.
     */
    public View getInfoWindoView(Marker marker) {

        View v= getActivity().getLayoutInflater().inflate(R.layout.sub_drive_list,null);
        TextView txtAddress=(TextView) v.findViewById(R.id.bidAddress);
        TextView houseAdress=(TextView) v.findViewById(R.id.houseAddress);
        TextView txt_auction_date=(TextView) v.findViewById(R.id.auction_date);
        TextView Dis=(TextView) v.findViewById(R.id.distance);
        HashMap<String, String> obj=property.get(markerList.indexOf(marker));

        houseAdress.setText(obj.get("House_Address"));
        txtAddress.setText(obj.get("address"));
        // Two keys that differ only in case are shown together, formatted as "Auction_Date
        // (auction_date)".
        txt_auction_date.setText(obj.get("Auction_Date")+" ("+obj.get("auction_date")+")");
        Dis.setText(obj.get("distance")+" miles");

        txtAddress.setTextColor(Color.GRAY);
        houseAdress.setTextColor(Color.GRAY);
        txt_auction_date.setTextColor(Color.GRAY);
        Dis.setTextColor(Color.GRAY);




        return(v);
    }



    /**
     * Only the hue is kept, because the default marker is tinted by hue alone; saturation and
     * brightness are dropped. For example, "#2C9342" gives a hue of about 133 degrees.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        int intColor=Color.parseColor(color);
        Color.colorToHSV(intColor, hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap=googleMap;
        if (mMap != null) {




            // Moves the map's controls and camera center below a 48 dp strip at the top.
            mMap.setPadding(0, dpToPx(48), 0, 0);
            // The my-location layer is turned on only if either location permission is already
            // granted; no permission is requested here.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mMap.setMyLocationEnabled(true);
            }

            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);
            // Center on the first location fix only, then stop listening
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    CameraUpdate center= CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
                            location.getLongitude()));

                    mMap.moveCamera(center);

                    // Clearing the listener inside its own callback means later location updates
                    // no longer move the camera.
                    mMap.setOnMyLocationChangeListener(null);


                }
            });
            // the property list may have arrived before the map was ready
            if (property != null)
                setMarker();

        }
    }
}
