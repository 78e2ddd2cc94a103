// Stand-in for the Places SDK's AutocompleteActivityMode: the Places SDK is not served by Maven
// Central and needs Google Play services and an API key. Only what the app uses is here.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
