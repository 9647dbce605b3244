/*
 * Lets the user pick a location on a satellite map and hands it back to the calling activity as
 * its result. onCreate reads a starting Location and a "picked on the map" flag from the intent,
 * using a (0,0) location when none is given, then asks for the map asynchronously. onMapReady
 * installs the listeners, and onMapLoaded shows the controls and places the single marker. While
 * the activity is resumed, a broadcast receiver follows location-changed broadcasts and moves the
 * marker until the user taps the map. saveConfig returns the marker position and the flag with
 * RESULT_OK, and goBack returns RESULT_CANCELED.
 */
package com.belmelia.comunidade.activities.process;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.utils.Utils;

public class ProcessMapActivity extends Activity {
    private MapView mapView;
    private Marker mMarker;
    private Location lastLocation;
    /**
     * True once the user has tapped the map. From then on, location broadcasts no longer move the
     * marker. It is also returned in the result so the caller can tell that the point was picked
     * by hand. resetMarker clears it.
     */
    private boolean isLocationFromMap;
    /**
     * Set only in onMapLoaded, and mMarker exists only from then on, so the tap handler and the
     * receiver check this flag before touching the marker.
     */
    private boolean isMapReady;
    /**
     * Set when a user gesture starts moving the camera. After that, new fixes still move the
     * marker but no longer recenter the camera, until resetMarker clears the flag; nothing else
     * resets it.
     */
    private boolean isCameraMoving;

    private GoogleMap mMap = null;
    private GoogleMap.OnMapClickListener mMapClicked = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            try {
                // Taps that arrive before the map has loaded are dropped, because there is no
                // marker to move yet.
                if (isMapReady) {
                    isLocationFromMap = true;
                    mMarker.setPosition(latLng);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private GoogleMap.OnMapLoadedCallback mMapLoaded = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded () {
            isMapReady = true;

            FloatingActionButton fabCenter = findViewById(R.id.fabCenter);
            ProgressBar prgLoading = findViewById(R.id.prgMapLoading);
            ImageView imgOk = findViewById(R.id.submit_button);

            // lastLocation may have been replaced by the receiver since onCreate, so the marker
            // starts at the newest fix.
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // The map was left at MAP_TYPE_NONE in onMapReady, so the satellite imagery appears
            // only once loading is done.
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            prgLoading.setVisibility(View.GONE);
            fabCenter.setVisibility(View.VISIBLE);
            imgOk.setVisibility(View.VISIBLE);

            moveMap(latLng);

            // The marker is created here only; every later move reuses it through setPosition.
            mMarker = mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .position(latLng));
        }
    };
    private GoogleMap.OnCameraMoveStartedListener mMapMovedStarted = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted (int reason){
            // Only gesture-started moves set the flag, so the camera animations started by moveMap
            // do not stop later recentering.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                isCameraMoving = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_process_map);

        Utils.setPageImages(this);

        // These are the same keys that saveConfig writes into the result, so a caller can pass an
        // earlier result back in.
        lastLocation = this.getIntent().getParcelableExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION);
        isLocationFromMap = this.getIntent().getBooleanExtra(BuildConfig.BUNDLE_MAP_LOCATION_CHANGED, false);
        isCameraMoving = false;
        isMapReady = false;

        // The (0,0) placeholder counts as "no position": moveMap then shows the default region,
        // and resetMarker does nothing.
        if (lastLocation == null) {
            lastLocation = new Location("fake");
            lastLocation.setLatitude(0);
            lastLocation.setLongitude(0);
        }

        mapView = findViewById(R.id.mapView);
        // The MapView is given null instead of savedInstanceState, so no saved map state is
        // restored.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                mMap.setOnMapClickListener(mMapClicked);
                // With the long-click listener cleared, plain taps are the only gesture that moves
                // the marker.
                mMap.setOnMapLongClickListener(null);
                mMap.setOnMapLoadedCallback(mMapLoaded);
                mMap.setOnCameraMoveStartedListener(mMapMovedStarted);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView needs every lifecycle call of its host activity forwarded to it; each override
        // below passes its own call on.
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so updates arrive
        // only while the activity is in the foreground. The pair must stay balanced, because
        // unregistering a receiver that is not registered throws.
        startReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
        stopReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    private void moveMap(LatLng latLng) {
        // Both coordinates must be non-zero. For example, (40.0, -8.0) zooms to level 16 around
        // that point, while (0,0) or any fix with one coordinate exactly 0 fits the default bounds
        // with 50 px padding.
        if (latLng.latitude != 0 && latLng.longitude != 0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } else {
            // No known position: show the default region
            LatLng southwest = new LatLng(36.917102, -10.529958);
            LatLng northeast = new LatLng(42.486138, -5.256520);
            LatLngBounds bounds = new LatLngBounds(southwest, northeast);
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }
    }

    private void startReceivers() {
        final IntentFilter receiverFilter = new IntentFilter(BuildConfig.ACTION_LOCATION_CHANGED);
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; earlier versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(this.receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(this.receiver, receiverFilter);
    }

    private void stopReceivers() {
        unregisterReceiver(this.receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null && intent.getAction().equals(BuildConfig.ACTION_LOCATION_CHANGED)) {
                    Location currentLocation = intent.getParcelableExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION);
                    if (currentLocation != null) {
                        // Once the user has tapped the map, fixes no longer move the marker.
                        // lastLocation is still updated, so resetMarker and saveConfig use the
                        // newest fix.
                        // Before onMapLoaded there is no marker: only lastLocation is kept, and
                        // onMapLoaded places the marker there.
                        if (!isLocationFromMap && isMapReady) {
                            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            mMarker.setPosition(latLng);
                            if (!isCameraMoving) {
                                moveMap(latLng);
                            }
                        }
                        lastLocation = currentLocation;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void goBack(View view) {
        // An empty Intent is returned with RESULT_CANCELED, so the caller receives no location.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void saveConfig(View view) {
        LatLng latLng = mMarker.getPosition();
        // Copying lastLocation keeps its provider, time and other fields; only the latitude and
        // longitude are replaced by the marker's position.
        Location location = new Location(lastLocation);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        Intent intent = new Intent();
        // Tells the caller whether the point was tapped by hand or came from the latest fix.
        intent.putExtra(BuildConfig.BUNDLE_MAP_LOCATION_CHANGED, isLocationFromMap);
        intent.putExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION, location);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void resetMarker(View view) {
        // With only the placeholder (0,0) location there is nothing to reset to, so the tap is
        // ignored.
        if (lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
            isLocationFromMap = false;
            isCameraMoving = false;
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            mMarker.setPosition(latLng);
            moveMap(latLng);
        }
    }
}
