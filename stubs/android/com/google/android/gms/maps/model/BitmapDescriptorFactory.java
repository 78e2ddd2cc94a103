// Stand-in for play-services-maps' BitmapDescriptorFactory: the served library needs the Google
// Play services app and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {

    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
