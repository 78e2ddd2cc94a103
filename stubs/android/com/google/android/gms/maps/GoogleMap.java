// Stand-in for play-services-maps' GoogleMap: the served library needs the Google Play services
// app and never calls onMapReady under Robolectric. Only what the app calls is here, plus
// getters for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps its markers, settings and the last camera update.
 */
public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private boolean indoorEnabled = true;
    private CameraUpdate lastCameraUpdate;

    GoogleMap() {

    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        this.lastCameraUpdate = update;
    }

    public void setIndoorEnabled(boolean enabled) {
        this.indoorEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The markers currently on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }
}
