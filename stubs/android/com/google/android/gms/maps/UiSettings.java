// Stand-in for play-services-maps' UiSettings: the served library needs the Google Play services
// app and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {

    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
