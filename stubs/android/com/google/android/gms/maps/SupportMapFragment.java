// Stand-in for play-services-maps' SupportMapFragment: the served library needs the Google Play
// services app and never calls onMapReady under Robolectric. Only what the app calls is here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is an empty FrameLayout standing for the map. Works from a layout
 * fragment tag as well as from a transaction.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    /**
     * Calls back at once when the view exists and this is the main thread, posts to the main
     * thread when it is not, and otherwise waits for onViewCreated.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (getView() == null) {
            pendingCallbacks.add(callback);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }
}
