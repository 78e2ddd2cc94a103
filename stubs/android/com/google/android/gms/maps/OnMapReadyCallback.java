// Stand-in for play-services-maps' OnMapReadyCallback: the served library needs the Google Play
// services app and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
