/*
 * Shows clusters of shops on a Google map, plus a label with the overall shop total. Each cluster
 * is drawn as a marker whose icon is a rendered layout carrying that spot's shop count. The nested
 * SupportMapFragment delivers the map asynchronously to onMapReady, which configures it and starts
 * the fetch through Proxy. The fetch callback moves to the UI thread, removes markers from any
 * earlier load, adds markers for entries with usable coordinates and animates the camera to fit
 * them. Markers are kept in a list so that a reload or onDestroy can remove them.
 */
package com.pelsavik.redeem.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.ShopsOnMap;
import com.pelsavik.redeem.utility.Callback2Values;

import java.util.ArrayList;

public class ShopsOnMapFragment extends Fragment implements OnMapReadyCallback {

    private TextView totalShopsCounter;

    /**
     * Null until onMapReady runs. onDestroy checks it because the map may never have arrived.
     */
    private GoogleMap map;

    /**
     * Holds every marker added by the most recent load. The list is emptied before a new set is
     * drawn.
     */
    private ArrayList<Marker> addedMarkersList =  new ArrayList<>();
    public ShopsOnMapFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shops_on_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_shops_on_map_toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                // Here the up arrow is enabled, and the title text is left blank.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        totalShopsCounter = view.findViewById(R.id.fragment_shops_on_map_total_shops_counter);

        // The map fragment is nested, so it is looked up through the child fragment manager. The
        // map itself arrives later in onMapReady, which then loads the shops onto it.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_shops_on_map_map_fragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the fragment is destroyed, its markers and everything else on the map are removed.
        // This is skipped if the map never became ready.
        if (map != null) {
            for(Marker marker: addedMarkersList){
                if(marker != null){
                    marker.remove();
                }
            }
            map.clear();
        }
        System.gc();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Turns off indoor maps and the map toolbar.
        this.map.setIndoorEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        // Loading starts only here, because markers cannot be added until the map exists.
        getShopsOnMap();
    }

    private void getShopsOnMap() {
        final ShopsOnMapFragment me = this;
        Proxy.getShopsForMap(this, new Callback2Values<ArrayList<ShopsOnMap>, Integer>() {
            @Override
            public void call(final ArrayList<ShopsOnMap> shopsOnMap, final Integer totalShopsCount) {
                // The callback may arrive after the fragment has detached. The check is repeated
                // on the UI thread for the same reason.
                if (me.isAdded() && me.getActivity() != null) {
                    me.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (me.isAdded() && me.getActivity() != null) {

                                // Removes the markers from an earlier load so that repeated loads
                                // do not stack icons on top of each other.
                                for(Marker marker: addedMarkersList){
                                    if(marker != null){
                                        marker.remove();
                                    }
                                }
                                addedMarkersList.clear();

                                // A null total leaves the counter text unchanged. Otherwise the
                                // number, for example 250, is placed into the
                                // more_than_total_shops_format string.
                                if (totalShopsCount != null) {
                                    me.totalShopsCounter.setText(String.format(me.getString(R.string.more_than_total_shops_format), totalShopsCount));
                                }

                                if (shopsOnMap != null && !shopsOnMap.isEmpty()) {
                                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                    boolean boundsIncludePositions = false;
                                    for (ShopsOnMap shopOnMap : shopsOnMap) {
                                        // Entries with a missing or NaN latitude or longitude are
                                        // skipped entirely: they get no marker and play no part in
                                        // the bounds.
                                        if (shopOnMap.getLatitude() != null && !shopOnMap.getLatitude().isNaN() && shopOnMap.getLongitude() != null && !shopOnMap.getLongitude().isNaN()) {
                                            LatLng positionForShop = new LatLng(shopOnMap.getLatitude(), shopOnMap.getLongitude());

                                            // The marker icon is the layout rendered offscreen. It
                                            // is measured with unspecified specs so it takes its
                                            // natural size, laid out at that size, then drawn into
                                            // an ARGB_8888 bitmap of the same dimensions.
                                            View contentView = me.getLayoutInflater().inflate(R.layout.item_marker_for_shops_on_map, null);
                                            TextView counter = contentView.findViewById(R.id.item_marker_for_shops_on_map_counter);
                                            counter.setText(Integer.toString(shopOnMap.getCount()));
                                            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                            contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
                                            contentView.buildDrawingCache();
                                            Bitmap bitmap = Bitmap.createBitmap(contentView.getMeasuredWidth(), contentView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                                            Canvas canvas = new Canvas(bitmap);
                                            contentView.draw(canvas);

                                            Marker marker = me.map.addMarker(new MarkerOptions()
                                                    .position(positionForShop)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                            // Every valid position widens the bounds, even when
                                            // addMarker returns null. Only non-null markers are
                                            // tagged with their record and tracked for removal.
                                            boundsBuilder.include(positionForShop);
                                            boundsIncludePositions = true;
                                            if(marker != null) {
                                                marker.setTag(shopOnMap);
                                                addedMarkersList.add(marker);
                                            }
                                        }
                                    }

                                    // With no valid position, the camera is not moved either.
                                    if (boundsIncludePositions) {
                                        // LatLngBounds.Builder.build throws if no point was ever
                                        // included, which the boundsIncludePositions flag rules
                                        // out.
                                        LatLngBounds bounds = boundsBuilder.build();
                                        int width = me.getResources().getDisplayMetrics().widthPixels;
                                        int height = me.getResources().getDisplayMetrics().heightPixels;
                                        // Padding is 5% of the screen height, truncated. On a
                                        // 1920-pixel-high screen that gives 96 pixels.
                                        int padding = (int) (height * 0.05);
                                        // Passing explicit screen dimensions lets this camera
                                        // update be built without waiting for the map view's own
                                        // layout.
                                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                                        me.map.animateCamera(cu);
                                    }
                                }

                            }
                        }
                    });
                }
            }
        });


    }

}
