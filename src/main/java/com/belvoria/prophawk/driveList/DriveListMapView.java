/*
 * Shows the drive list's bids on a Google Map. The map loads asynchronously into a nested
 * SupportMapFragment, and each setMarker call from the parent redraws one red marker per bid and
 * fits the camera around them. markerList and property are filled in the same order, so a marker's
 * index in markerList is its bid's row index; the info-window adapter and the click handler both
 * depend on that. tableName and tableId are set by the parent before each load and written into
 * the row when an info window is clicked, which then opens BidDetail.
 */
package com.belvoria.prophawk.driveList;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DriveListMapView extends Fragment  implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    View view;

    /**
     * Request code sent with the location permission request made in onCreateView.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Null until onMapReady runs; setMarker does nothing while it is null, so rows that arrive
     * before the map is ready are not drawn.
     */
    GoogleMap mMap ;
    SupportMapFragment mapFragment;

    public DriveListMapView(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drive_list_map_view, container, false);

            // When a rationale should be shown, map setup is put off here; onResume retries it
            // once that condition no longer holds.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(),  new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                setUpMapIfNeeded();
            }

        }
        return view;
    }

    // Loads the map if it is not loaded yet.
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Finds the SupportMapFragment declared in this page's layout through the child
            // fragment manager.
            mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapFragment != null)
            mapFragment.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is not set up while the location permission's rationale applies.
        if (mapFragment != null)
            mapFragment.onResume();
        // Until onMapReady sets mMap, each resume calls getMapAsync again; after that,
        // setUpMapIfNeeded does nothing.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            setUpMapIfNeeded();
        }
    }


    ArrayList<Marker> markerList;
    ArrayList<HashMap<String,String>> property;
    String tableName;
    String tableId;

    /**
     * Removes every existing marker, then adds one per row; a missing Bidder_Lat or Bidder_Long
     * throws a NullPointerException and a non-numeric value throws a NumberFormatException from
     * parseDouble.
     */
    public void setMarker(ArrayList<HashMap<String,String>> property){

        if (mMap != null){
            mMap.clear();
            this.property = property;
            markerList = new ArrayList<>();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (HashMap<String, String> info : property) {

                LatLng center = new LatLng(Double.parseDouble(info.get("Bidder_Lat")), Double.parseDouble(info.get("Bidder_Long")));

                Marker m = mMap.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                builder.include(center);
                markerList.add(m);
            }

            // LatLngBounds.Builder.build throws when no point was included, so an empty list just
            // clears the map and leaves the camera where it was.
            if (markerList.size() > 0){
                LatLngBounds bounds = builder.build();
                int padding = 30; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.moveCamera(cu);
            }

            mMap.setOnInfoWindowClickListener(this);
            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // the view from getInfoContents.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                // Return null here, so that getInfoContents() is called next.
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return getInfoWindoView(marker);
                }
            });
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.e("CLICKED ON", "Pos: " + markerList.indexOf(marker));
        HashMap<String, String> info = property.get(markerList.indexOf(marker));
        // These puts change the row inside the shared list, which is the same list object the list
        // page shows.
        info.put("Table_Name",tableName);
        info.put("auction_type",tableId);


        BidDetail fragment = BidDetail.newInstance(info.get("ID"),getInfoWindoView(marker));
        // The same row map, now holding Table_Name and auction_type, becomes BidDetail's info.
        fragment.info = property.get(markerList.indexOf(marker));
        ((HomeActivity)getActivity()).addFragment(fragment,false);
        marker.hideInfoWindow();
    }


    /**
     * Inflates a new row view on every call, so the info window and BidDetail's header each get
     * their own view.
     */
    public View getInfoWindoView(Marker marker){
        View view = getActivity().getLayoutInflater().inflate(R.layout.sub_drive_list, null);

        TextView bidAddress = (TextView)view.findViewById(R.id.bidAddress);
        TextView houseAddress = (TextView)view.findViewById(R.id.houseAddress);
        TextView auctionDate = (TextView)view.findViewById(R.id.auction_date);
        TextView distance = (TextView)view.findViewById(R.id.distance);

        HashMap<String,String> info = property.get(markerList.indexOf(marker));

        houseAddress.setText(info.get("House_Address"));
        bidAddress.setText(info.get("address"));
        // Example: a distance of "2.4" shows "2.4 miles"; a missing key is joined as the text
        // "null".
        auctionDate.setText(info.get("Auction_Date") + " (" +  info.get("auction_date") + ")" );
        distance.setText(info.get("distance") + " miles");

        bidAddress.setTextColor(Color.GRAY);
        houseAddress.setTextColor(Color.GRAY);
        auctionDate.setTextColor(Color.GRAY);
        distance.setTextColor(Color.GRAY);

        return view;

    }

    @Override
    public void onMapReady(GoogleMap map) {

        // The my-location layer is turned on only when fine or coarse location permission is
        // already granted.
        mMap = map;
        if (mMap != null) {
            // Check if we were successful in obtaining the map.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));

                    mMap.moveCamera(center);
                    // Removing the listener after the first fix centres the camera on the user
                    // once; later fixes do not move it.
                    mMap.setOnMyLocationChangeListener(null);
                }
            });

        }
    }

    public void removeMapFragment(){

    }
}
