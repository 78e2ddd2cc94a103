/*
 * Starts from the splash screen, waits for the login screen's shop count label, then opens the map
 * screen and checks its markers against the shops on the server. Shops are grouped by zone, and
 * each zone must have exactly one marker tagged with its count. Marker icons must differ exactly
 * when their counts differ, and the camera must frame all markers. Native graphics mode renders
 * the marker bitmaps so they can be compared pixel by pixel.
 */
package com.pelsavik.redeem.fragment;

import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.ShopsOnMapActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.model.ShopsOnMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopsOnMapFragmentTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void mapButtonShowsShopCountAndMapOneMarkerPerZone() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TestHost.idleUntil("login screen", () -> splash.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
        LoginFragment login = (LoginFragment) splash.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
        // The expected label is formatted from the total number of shops in the server data.
        String label = login.getString(R.string.more_than_total_shops_format, server.data().getJSONArray("shops").length());
        TextView button = login.getView().findViewById(R.id.fragment_login_shops_on_map_button_text);
        TestHost.idleUntil("shop count", () -> label.equals(button.getText().toString()));

        login.getView().findViewById(R.id.fragment_login_shops_on_map_button).performClick();
        ShopsOnMapActivity activity = TestHost.next(splash, ShopsOnMapActivity.class);
        ShopsOnMapFragment fragment = (ShopsOnMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
        // A one-element array lets the map callback hand the map to the test.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_shops_on_map_map_fragment))
            .getMapAsync(googleMap -> map[0] = googleMap);
        // Markers are read only after the fragment has moved the camera.
        TestHost.idleUntil("camera", () -> map[0].getLastCameraUpdate() != null);

        Map<String, Integer> zones = new HashMap<>();
        JSONArray shops = server.data().getJSONArray("shops");
        // Counts shops per zone; three shops in two zones give one entry of 2 and one of 1, so two
        // markers are expected.
        for (int i = 0; i < shops.length(); i++) zones.merge(shops.getJSONObject(i).getString("zone"), 1, Integer::sum);
        List<Marker> markers = map[0].getMarkers();
        assertEquals(zones.size(), markers.size());
        CameraUpdate camera = map[0].getLastCameraUpdate();
        LatLngBounds.Builder all = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            ShopsOnMap zone = (ShopsOnMap) marker.getTag();
            // Removing each matched zone means a second marker for the same zone would find no
            // entry and fail.
            assertEquals(zones.remove(zone.getAdministrativeAreaLevel2()).intValue(), zone.getCount());
            // The icon shows the count: the same for equal counts, different otherwise
            for (Marker other : markers)
                assertEquals(zone.getCount() == ((ShopsOnMap) other.getTag()).getCount(), marker.getIcon().getBitmap().sameAs(other.getIcon().getBitmap()));
            all.include(marker.getPosition());
        }
        // The camera bounds must equal the box around every marker position.
        assertEquals(all.build().southwest, camera.getBounds().southwest);
        assertEquals(all.build().northeast, camera.getBounds().northeast);
        // The map screen must show the same total label as the login button.
        assertEquals(label, ((TextView) fragment.getView().findViewById(R.id.fragment_shops_on_map_total_shops_counter)).getText().toString());
    }
}
