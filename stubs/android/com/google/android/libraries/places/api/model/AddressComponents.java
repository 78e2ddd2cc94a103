// Stand-in for the Places SDK's AddressComponents: the Places SDK is not served by Maven Central
// and needs Google Play services and an API key. Only what the app calls is here.
package com.google.android.libraries.places.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddressComponents implements Serializable {

    private final ArrayList<AddressComponent> components;

    public AddressComponents(List<AddressComponent> components) {
        this.components = new ArrayList<>(components);
    }

    public List<AddressComponent> asList() {
        return Collections.unmodifiableList(components);
    }
}
