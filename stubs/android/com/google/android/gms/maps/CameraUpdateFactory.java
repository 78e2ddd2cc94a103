// Stand-in for play-services-maps' CameraUpdateFactory: the served library needs the Google Play
// services app and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {

    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
