// Stand-in for play-services-maps' CameraUpdate: the served library needs the Google Play
// services app and never calls onMapReady under Robolectric. Only what the app calls is here,
// plus getters for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Keeps the bounds, size and padding it was built from.
 */
public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPadding() {
        return padding;
    }
}
