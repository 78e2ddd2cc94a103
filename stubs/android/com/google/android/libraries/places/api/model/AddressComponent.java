// Stand-in for the Places SDK's AddressComponent: the Places SDK is not served by Maven Central
// and needs Google Play services and an API key. Only what the app calls is here.
package com.google.android.libraries.places.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One part of an address, e.g. name "20121" with type "postal_code".
 */
public final class AddressComponent implements Serializable {

    private final String name;
    private final String shortName;
    private final ArrayList<String> types;

    public AddressComponent(String name, String shortName, List<String> types) {
        this.name = name;
        this.shortName = shortName;
        this.types = new ArrayList<>(types);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return Collections.unmodifiableList(types);
    }
}
