/*
 * Map screen that puts one marker at the hotel's "latitude" and "longitude" extras and centres the
 * camera on it at zoom 15. The marker drawable is looked up by name from the
 * "evratro_hotel_type_id" extra, falling back to map_marker_e. Tapping the marker adds a second
 * marker at the same spot with the "b" drawable variant.
 */
package com.evratro.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evratro.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class HotelDetail_Map extends FragmentActivity implements OnMapReadyCallback{
    GoogleMap map;
    double latitude, longitude;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hoteldetail_map);

        String hotelName = getIntent().getStringExtra("hotel_name");
        // Missing coordinates default to 0.0.
        latitude = getIntent().getDoubleExtra("latitude", 0.0f);
        longitude = getIntent().getDoubleExtra("longitude", 0.0f);
        SupportMapFragment mapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mainview_hotellist_view_map);
        // The marker and camera are set up in onMapReady after the map loads asynchronously.
        mapView.getMapAsync(this);
        ((TextView) findViewById(R.id.hoteldetail_nav_title)).setText(hotelName);
        ((TextView) findViewById(R.id.hoteldetail_nav_title)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        int drawable_id = 0;
        String markerName = "map_marker_"+getIntent().getStringExtra("evratro_hotel_type_id");
        // getIdentifier returns 0 when no drawable has that name, which triggers the fallback.
        drawable_id = getResources().getIdentifier(markerName, "drawable", getPackageName());
        if (drawable_id == 0)
            drawable_id = getResources().getIdentifier("map_marker_e", "drawable", getPackageName());

        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(drawable_id)));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), 15));

        // setting marker click
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                int drawable_id = 0;
                // Each tap adds another marker with the "map_marker_b_" drawable for the same type
                // id, using the same fallback.
                String markerName = "map_marker_b_"+getIntent().getStringExtra("evratro_hotel_type_id");
                drawable_id = getResources().getIdentifier(markerName, "drawable", getPackageName());
                if (drawable_id == 0)
                    drawable_id = getResources().getIdentifier("map_marker_e", "drawable", getPackageName());

                map.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromResource(drawable_id)));
                // Returning false lets the map run its default click behaviour after this
                // listener.
                return false;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A tap on the info window shows that marker's info window again.
                marker.showInfoWindow();
            }
        });
    }
}
