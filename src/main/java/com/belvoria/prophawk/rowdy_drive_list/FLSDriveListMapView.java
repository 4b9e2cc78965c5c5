/*
 * Shows properties as red markers on a map and opens BidDetail for a property when its marker's
 * info window is tapped. The map arrives asynchronously, through getMapAsync into onMapReady, and
 * setMarker does nothing until then, so the list must be passed after the map is ready. setMarker
 * keeps property and markerList parallel, with entry i of one belonging to marker i of the other,
 * and the info window and click handlers rely on this through markerList.indexOf. onMapReady turns
 * on the location layer when permission is granted and centers the map once on the first location
 * fix.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONObject;

public class FLSDriveListMapView extends Fragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    GoogleMap mMap;
    View view;
    SupportMapFragment mapFragment;
    ArrayList<HashMap<String, String>> property;
    /**
     * Same length and order as property after setMarker, so indexOf on a marker gives that
     * marker's row in property.
     */
    ArrayList<Marker> markerList;
    JSONObject stripeDetails;
    public boolean isAdmin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null){
            view = inflater.inflate(R.layout.fragment_fls_drive_list_map_view, container, false);
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            // When the rationale should be shown, location permission is requested with code 99
            // and map setup is skipped here; otherwise the map is set up now, whether or not
            // permission is held.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                setUpMapIfNeeded();
            }
        }
        return view;
    }

    public void removeMapFragment(){

    }

    private void setUpMapIfNeeded(){
        // getMapAsync is requested only while no map is held; onMapReady fills mMap.
        if (mMap == null){
            mapFragment= (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A page restored by the system can be destroyed before it ever made its view
        if (mapFragment != null) mapFragment.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
        // Same check as in onCreateView, so setup is tried again on each resume unless a rationale
        // is due.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
            //Do nothing
        } else {
            setUpMapIfNeeded();
        }
    }

    public void setMarker(ArrayList<HashMap<String, String>> property){
        if (mMap != null) {
            // Clearing removes earlier markers, so each call replaces the whole set, and both
            // lists are rebuilt to match.
            mMap.clear();

            // Only the properties that got a marker, at their marker's index
            this.property = new ArrayList<>();
            markerList = new ArrayList<>();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // A row whose lat or lng is missing or not a number makes parseDouble throw. The catch
            // skips that row, so it gets neither a marker nor a slot in the lists.
            for (HashMap<String, String> property_obj : property) {
                try {
                    LatLng latLng = new LatLng(Double.parseDouble(property_obj.get("lat")), Double.parseDouble(property_obj.get("lng")));
                    Marker obj = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                    builder.include(latLng);
                    markerList.add(obj);
                    this.property.add(property_obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // LatLngBounds.Builder.build throws when nothing was included, so the camera moves
            // only when at least one marker exists; the padding of 30 is in pixels around the
            // bounds.
            if (markerList.size() > 0) {
                LatLngBounds bounds = builder.build();
                int padding = 30;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.moveCamera(cu);
            }

            mMap.setOnInfoWindowClickListener(this);
            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // the view from getInfoContents.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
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
        // indexOf maps the tapped marker back to its property through the parallel lists.
        HashMap<String, String> map = property.get(markerList.indexOf(marker));
        // A new copy of the info window view is passed to BidDetail as its header, and info is set
        // to the same property map.
        BidDetail cd = BidDetail.newInstance(map.get("id"), getInfoWindoView(marker), stripeDetails, map);
        cd.info = property.get(markerList.indexOf(marker));
        cd.isAdmin = isAdmin;
        ((HomeActivity)getActivity()).addFragment(cd, false);
        marker.hideInfoWindow();
    }

    /**
     * Inflates a row that shows the property's address and distance in gray. The heart is filled
     * when favorite is "1", and admins see no heart.
     */
    public View getInfoWindoView(Marker marker){
        View v = getActivity().getLayoutInflater().inflate(R.layout.fls_sub_drive_list, null);
        TextView haddress, distance;

        haddress = (TextView) v.findViewById(R.id.houseAddress);
        distance = (TextView) v.findViewById(R.id.distance);

        HashMap<String, String> map = property.get(markerList.indexOf(marker));

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.container);
        haddress.setText(map.get("property_address"));
        distance.setText(map.get("distance") + " miles");
        // INVISIBLE hides the container but keeps its space in the layout.
        ll.setVisibility(View.INVISIBLE);
        haddress.setTextColor(Color.GRAY);
        distance.setTextColor(Color.GRAY);

        ImageView favorite = (ImageView) v.findViewById(R.id.favorite);
        favorite.setVisibility(isAdmin ? View.GONE : View.VISIBLE);

        favorite.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.heart));

        if (map.get("favorite") != null && map.get("favorite").equals("1")){
            favorite.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.heart_fill));
        }

        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap !=null) {
            // The my-location layer needs fine or coarse location permission, so it is enabled
            // only when one of them is granted.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);
            // One-shot listener: the first fix centers the camera there and then unregisters, so
            // later fixes leave the camera where it is.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                public void onMyLocationChange(Location location) {
                    LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(loc);
                    mMap.moveCamera(cu);
                    mMap.setOnMyLocationChangeListener(null);
                }
            });
        }
    }

    /**
     * Request code passed with the location permission request in onCreateView.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
}
