// Stand-in for play-services-maps' Marker: the served library needs the Google Play services app
// and never calls onMapReady under Robolectric. Only what the app calls is here, plus getters
// for tests.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a stand-in GoogleMap; remove takes it off that map's marker list.
 */
public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> mapMarkers;
    private Object tag;

    /**
     * mapMarkers is the owning map's list, which remove updates. Called by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.mapMarkers = mapMarkers;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
