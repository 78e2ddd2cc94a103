// Stand-in for play-services-maps' BitmapDescriptor: the served library needs the Google Play
// services app and never calls onMapReady under Robolectric. Only what the app calls is here,
// plus a getter for tests.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
