// Stand-in for Google Play services maps' OnMapReadyCallback, with only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
