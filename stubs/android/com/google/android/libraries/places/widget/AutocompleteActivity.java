// Stand-in for the Places SDK's AutocompleteActivity: the Places SDK is not served by Maven
// Central and needs Google Play services and an API key. Instead of searching Google, this plain
// screen builds the Place from what the user types.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Two fields and an OK button. The address is typed as "street number, zip city, province code,
 * country code", e.g. "Via Roma 10, 20121 Milano, MI, IT", and the coordinates as "lat,lng",
 * e.g. "45.4642,9.19". OK returns RESULT_OK with the Place, or RESULT_ERROR with a Status when
 * either field does not parse. Back gives RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    /** View ids, so tests can find the fields. */
    public static final int ADDRESS_INPUT_ID = 1;
    public static final int COORDINATES_INPUT_ID = 2;
    public static final int OK_BUTTON_ID = 3;

    private EditText addressInput;
    private EditText coordinatesInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        addressInput = new EditText(this);
        addressInput.setId(ADDRESS_INPUT_ID);
        addressInput.setHint("Via Roma 10, 20121 Milano, MI, IT");
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        layout.addView(addressInput);

        coordinatesInput = new EditText(this);
        coordinatesInput.setId(COORDINATES_INPUT_ID);
        coordinatesInput.setHint("45.4642,9.19");
        coordinatesInput.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(coordinatesInput);

        Button okButton = new Button(this);
        okButton.setId(OK_BUTTON_ID);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnPlace();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    private void returnPlace() {
        Place place = parsePlace(addressInput.getText().toString().trim(), coordinatesInput.getText().toString().trim());
        Intent data = new Intent();
        if (place != null) {
            data.putExtra(Autocomplete.EXTRA_PLACE, place);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, "Expected \"street number, zip city, province, country\" and \"lat,lng\""));
            setResult(RESULT_ERROR, data);
        }
        finish();
    }

    /**
     * Returns null when the address has not exactly four comma-separated parts or the
     * coordinates are not two numbers within range. Empty parts give no component.
     */
    private static Place parsePlace(String address, String coordinates) {
        String[] parts = address.split(",");
        String[] latLng = coordinates.split(",");
        if (parts.length != 4 || latLng.length != 2) {
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latLng[0].trim());
            longitude = Double.parseDouble(latLng[1].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            return null;
        }

        List<AddressComponent> components = new ArrayList<>();
        // "Via Roma 10": a last word holding a digit is the street number.
        String street = parts[0].trim();
        int lastSpace = street.lastIndexOf(' ');
        if (lastSpace > 0 && street.substring(lastSpace + 1).matches(".*\\d.*")) {
            addComponent(components, street.substring(0, lastSpace), "route");
            addComponent(components, street.substring(lastSpace + 1), "street_number");
        } else {
            addComponent(components, street, "route");
        }
        // "20121 Milano": a first word holding a digit is the postal code.
        String zipCity = parts[1].trim();
        int firstSpace = zipCity.indexOf(' ');
        if (firstSpace > 0 && zipCity.substring(0, firstSpace).matches(".*\\d.*")) {
            addComponent(components, zipCity.substring(0, firstSpace), "postal_code");
            addComponent(components, zipCity.substring(firstSpace + 1), "locality");
        } else {
            addComponent(components, zipCity, "locality");
        }
        addComponent(components, parts[2], "administrative_area_level_2");
        addComponent(components, parts[3], "country");

        return new Place(address, new LatLng(latitude, longitude), new AddressComponents(components));
    }

    private static void addComponent(List<AddressComponent> components, String name, String type) {
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
            components.add(new AddressComponent(trimmed, trimmed, Collections.singletonList(type)));
        }
    }
}
