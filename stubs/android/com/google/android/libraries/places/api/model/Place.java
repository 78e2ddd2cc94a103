// Stand-in for the Places SDK's Place: the Places SDK is not served by Maven Central and needs
// Google Play services and an API key. Only what the app calls is here.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A picked place. Serializable so AutocompleteActivity can return it in an Intent.
 */
public final class Place implements Serializable {

    /**
     * The fields a caller asks Autocomplete for; the stand-in always fills all of them.
     */
    public enum Field {
        ADDRESS,
        ADDRESS_COMPONENTS,
        LAT_LNG
    }

    private final String address;
    private final LatLng latLng;
    private final AddressComponents addressComponents;

    public Place(String address, LatLng latLng, AddressComponents addressComponents) {
        this.address = address;
        this.latLng = latLng;
        this.addressComponents = addressComponents;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }
}
