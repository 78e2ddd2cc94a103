// Stand-in for play-services-maps' LatLng: the served library needs the Google Play services app
// and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * A point in degrees. Serializable because the Places stand-in carries it in an Intent.
 */
public final class LatLng implements Serializable {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
