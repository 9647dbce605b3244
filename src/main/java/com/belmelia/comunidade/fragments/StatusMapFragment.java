/*
 * Reads the requests from the arguments, builds a MapView and waits for the map; once it is ready,
 * each request id is looked up in the local database and, when found, placed as a coloured marker.
 * The MapView only works if each fragment lifecycle call is forwarded to it by hand.
 */
package com.belmelia.comunidade.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page 1 of the status screen: a marker, in its state's colour, at the position stored on this
 * device for each request sent from it. Requests this device does not hold get no marker.
 */
public class StatusMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Zoom level used for the camera on the first marker placed.
     */
    private static final float ZOOM = 13f;
    private MapView mapView;
    private List<StatusRequest> requests;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requests = new Gson().fromJson(getArguments().getString("requestListJson"),
                new TypeToken<List<StatusRequest>>() {}.getType());
        // A new map view is built for each view and gets the saved state so it can restore itself.
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng first = null;
        for (StatusRequest request : requests) {
            // getLatLng skips the ids it does not know, so each request is looked up alone to keep
            // the position paired with its request.
            List<ArrayList<Double>> found = DBHelper.get().getLatLng(Collections.singletonList(request.getRid()));
            if (found.isEmpty())
                continue;
            // Each found entry holds the latitude at index 0 and the longitude at index 1.
            LatLng position = new LatLng(found.get(0).get(0), found.get(0).get(1));
            float[] hsv = new float[3];
            // A default marker takes only a hue, so the colour is turned into HSV and only hsv[0],
            // from 0 to 360, is kept; saturation and brightness are dropped, so a dark red and a
            // light red both show as hue 0.
            Color.colorToHSV(ColorUtils.getColor(request.getStatecolor(), Color.RED), hsv);
            map.addMarker(new MarkerOptions().position(position)
                    .title(getString(R.string.status_marker_title, request.getRid(), request.getState()))
                    .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
            // The camera goes to the first request that got a marker; with none, it stays where
            // the map starts.
            if (first == null)
                first = position;
        }
        if (first != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, ZOOM));
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // On the way down the map view is paused, stopped or destroyed before the fragment's own
        // super call, the mirror of the start path.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
