// Stand-in for the Places SDK's Autocomplete: the Places SDK is not served by Maven Central and
// needs Google Play services and an API key. Only what the app calls is here.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Starts the stand-in AutocompleteActivity and reads its result.
 */
public final class Autocomplete {

    static final String EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE";
    static final String EXTRA_STATUS = "com.google.android.libraries.places.widget.STATUS";

    private Autocomplete() {

    }

    public static Place getPlaceFromIntent(Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    /**
     * The mode and fields are accepted for the caller's sake; the stand-in screen ignores them.
     */
    public static class IntentBuilder {

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {

        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
