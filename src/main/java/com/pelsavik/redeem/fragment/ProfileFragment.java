/*
 * Shows the signed-in account and, for management profiles, the business data, letting the user
 * fill in missing fields. onViewCreated binds the views, sets up logout, and branches on the
 * current user's profile type. SHOP_MANAGER users get an operators entry. SHOPS_MANAGEMENT users
 * trigger an asynchronous Proxy.getManagements call, whose result is stored in MainApplication and
 * then read back by setupManagementFields. Rows that take edits open EditManagementFieldFragment
 * through editManagementField, replacing the main container and going on the back stack.
 */
package com.pelsavik.redeem.fragment;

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
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.DeepLinkParser;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class ProfileFragment extends Fragment {

    /**
     * Most business rows come as a triple: a clickable button, a TextView for the value and a
     * right arrow. In most rows the arrow is hidden once a value is shown and the button edits
     * only when the value is missing; some rows stay editable either way.
     */
    private View logoutButton;
    private View mandatoryFieldsMessage;
    private View paymentDataMessage;
    private TextView accountEmail;
    private TextView profileType;
    private View operatorsButton;
    private View operatorsButtonWrapper;
    private View businessDataWrapper;
    private View businessInfoButton;
    private TextView businessInfo;
    private View businessInfoArrow;
    private View addressButton;
    private TextView address;
    private View addressArrow;
    private View cityButton;
    private TextView city;
    private View cityArrow;
    private View zoneButton;
    private TextView zone;
    private View zoneArrow;
    private View zipButton;
    private TextView zip;
    private View zipArrow;
    private View countryButton;
    private TextView country;
    private View countryArrow;
    private View businessEmailButton;
    private TextView businessEmail;
    private View businessEmailArrow;
    private View phoneButton;
    private TextView phone;
    private View phoneArrow;
    private View vatIdButton;
    private TextView vatId;
    private View vatIdArrow;
    /**
     * Wrapper views let the tax code, SDI and PEC rows be hidden as a whole, depending on the
     * management's country.
     */
    private View taxCodeButtonWrapper;
    private View taxCodeButton;
    private TextView taxCode;
    private View taxCodeArrow;
    private View sdiButtonWrapper;
    private View sdiButton;
    private TextView sdi;
    private View sdiArrow;
    private View pecButtonWrapper;
    private View pecButton;
    private TextView pec;
    private View pecArrow;
    private View ibanButton;
    private TextView iban;
    private View bicButton;
    private TextView bic;
    private View loader;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The app-wide deep link is cleared only when it targets the profile and the current user
        // is SHOPS_MANAGEMENT. For any other case it stays set.
        DeepLinkParser deepLinkParser = new DeepLinkParser(MainApplication.getInstance().getDeepLink());
        if(deepLinkParser.getType() == DeepLinkParser.Type.PROFILE && MainApplication.getInstance().getCurrentUser() != null && MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            MainApplication.getInstance().setDeepLink(null);
        }

        // Toolbar
        Toolbar toolbar = view.findViewById(R.id.fragment_profile_toolbar);
        // The toolbar becomes the activity's support action bar, with a blank title and the
        // home/up button turned off.
        if(getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        // Fields
        logoutButton = view.findViewById(R.id.fragment_profile_logout_button);
        mandatoryFieldsMessage = view.findViewById(R.id.fragment_profile_mandatory_fields_message);
        paymentDataMessage = view.findViewById(R.id.fragment_profile_payment_data_message);
        accountEmail = view.findViewById(R.id.fragment_profile_account_email);
        profileType = view.findViewById(R.id.fragment_profile_profile_type);
        operatorsButtonWrapper = view.findViewById(R.id.fragment_profile_operators_button_wrapper);
        operatorsButton = view.findViewById(R.id.fragment_profile_operators_button);
        businessDataWrapper = view.findViewById(R.id.fragment_profile_business_data_wrapper);
        businessInfoButton = view.findViewById(R.id.fragment_profile_business_info_button);
        businessInfo = view.findViewById(R.id.fragment_profile_business_info);
        businessInfoArrow = view.findViewById(R.id.fragment_profile_business_info_button_right_arrow);
        addressButton = view.findViewById(R.id.fragment_profile_address_button);
        address = view.findViewById(R.id.fragment_profile_address);
        addressArrow = view.findViewById(R.id.fragment_profile_address_button_right_arrow);
        cityButton = view.findViewById(R.id.fragment_profile_city_button);
        city = view.findViewById(R.id.fragment_profile_city);
        cityArrow = view.findViewById(R.id.fragment_profile_city_button_right_arrow);
        zoneButton = view.findViewById(R.id.fragment_profile_zone_button);
        zone = view.findViewById(R.id.fragment_profile_zone);
        zoneArrow = view.findViewById(R.id.fragment_profile_zone_button_right_arrow);
        zipButton = view.findViewById(R.id.fragment_profile_zip_button);
        zip = view.findViewById(R.id.fragment_profile_zip);
        zipArrow = view.findViewById(R.id.fragment_profile_zip_button_right_arrow);
        countryButton = view.findViewById(R.id.fragment_profile_country_button);
        country = view.findViewById(R.id.fragment_profile_country);
        countryArrow = view.findViewById(R.id.fragment_profile_country_button_right_arrow);
        businessEmailButton = view.findViewById(R.id.fragment_profile_business_email_button);
        businessEmail = view.findViewById(R.id.fragment_profile_business_email);
        businessEmailArrow = view.findViewById(R.id.fragment_profile_business_email_button_right_arrow);
        phoneButton = view.findViewById(R.id.fragment_profile_phone_button);
        phone = view.findViewById(R.id.fragment_profile_phone);
        phoneArrow = view.findViewById(R.id.fragment_profile_phone_button_right_arrow);
        vatIdButton = view.findViewById(R.id.fragment_profile_vat_id_button);
        vatId = view.findViewById(R.id.fragment_profile_vat_id);
        vatIdArrow = view.findViewById(R.id.fragment_profile_vat_id_button_right_arrow);
        taxCodeButtonWrapper = view.findViewById(R.id.fragment_profile_tax_code_button_wrapper);
        taxCodeButton = view.findViewById(R.id.fragment_profile_tax_code_button);
        taxCode = view.findViewById(R.id.fragment_profile_tax_code);
        taxCodeArrow = view.findViewById(R.id.fragment_profile_tax_code_button_right_arrow);
        sdiButtonWrapper = view.findViewById(R.id.fragment_profile_sdi_button_wrapper);
        sdiButton = view.findViewById(R.id.fragment_profile_sdi_button);
        sdi = view.findViewById(R.id.fragment_profile_sdi);
        sdiArrow = view.findViewById(R.id.fragment_profile_sdi_button_right_arrow);
        pecButtonWrapper = view.findViewById(R.id.fragment_profile_pec_button_wrapper);
        pecButton = view.findViewById(R.id.fragment_profile_pec_button);
        pec = view.findViewById(R.id.fragment_profile_pec);
        pecArrow = view.findViewById(R.id.fragment_profile_pec_button_right_arrow);
        ibanButton = view.findViewById(R.id.fragment_profile_iban_button);
        iban = view.findViewById(R.id.fragment_profile_iban);
        bicButton = view.findViewById(R.id.fragment_profile_bic_button);
        bic = view.findViewById(R.id.fragment_profile_bic);
        loader = view.findViewById(R.id.fragment_profile_loader);

        // Anonymous listeners and runnables below use `me`, because `this` inside them refers to
        // the inner object.
        final ProfileFragment me = this;

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proxy.logout can throw JSONException. It is only logged under this class's
                // simple name; the user sees nothing.
                try {
                    Proxy.logout(me);
                } catch (JSONException e) {
                    Utils.logError(me.getClass().getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
        });

        // With no current user, only the email and profile type show "-". The operators and
        // business sections keep whatever visibility the layout gives them.
        User user = MainApplication.getInstance().getCurrentUser();
        if(user != null) {
            accountEmail.setText(user.getEmail());
            profileType.setText(RedeemUtils.getProfileTypeStringForUser(getContext(), user));

            // Only SHOP_MANAGER shows the operators entry. It pushes an OperatorsFragment with
            // null params, and Back returns here thanks to addToBackStack.
            if(user.getProfileType() == User.ProfileType.SHOP_MANAGER) {
                operatorsButtonWrapper.setVisibility(View.VISIBLE);
                operatorsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getFragmentManager can be null once the fragment is detached; the tap
                        // then does nothing.
                        if (me.getFragmentManager() != null) {
                            OperatorsFragment operatorsFragment = new OperatorsFragment();
                            operatorsFragment.setParams(null);
                            FragmentTransaction fragmentTransaction = me.getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                            fragmentTransaction.replace(R.id.fragment_main_container, operatorsFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
            } else
                operatorsButtonWrapper.setVisibility(View.GONE);

            // Only SHOPS_MANAGEMENT loads business data; every other profile type hides that
            // section.
            if(user.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                Proxy.getManagements(getActivity(), new Callback<ArrayList<Management>>() {
                    @Override
                    public void call(final ArrayList<Management> managements) {
                        // The result may arrive after the user has left this screen, so it is
                        // dropped unless the fragment is still added and attached to an activity.
                        // View updates are posted to the UI thread, since the callback's thread
                        // isn't assumed.
                        if(me.isAdded() && me.getActivity() != null) {
                            me.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first management in the list is used. A null or
                                    // empty list leaves MainApplication's stored management
                                    // untouched, yet the fields are still set up from whatever is
                                    // stored, so an earlier value or the "-" placeholders show.
                                    if(managements != null && !managements.isEmpty()) {
                                        Management management = managements.get(0);
                                        MainApplication.getInstance().setManagement(management);
                                    }
                                    me.setupManagementFields();
                                }
                            });
                        }
                    }
                });
            } else
                businessDataWrapper.setVisibility(View.GONE);
        } else {
            accountEmail.setText("-");
            profileType.setText("-");
        }

    }

    /**
     * Fills the business section from the management stored in MainApplication, not from a
     * parameter, so it must run after setManagement. The section is made visible first, even when
     * the management is null.
     */
    private void setupManagementFields() {

        businessDataWrapper.setVisibility(View.VISIBLE);

        Management management = MainApplication.getInstance().getManagement();

        if(management != null) {

            String businessInfoStr = management.getName();
            String addressStr = management.getAddress();
            String cityStr = management.getCity();
            String zoneStr = management.getZone();
            String zipStr = management.getZip();
            String countryStr = management.getCountry();

            String businessEmailStr = management.getEmail();
            String phoneStr = management.getPhone();
            String vatIdStr = management.getVatId();
            String taxCodeStr = management.getCf();
            String sdiStr = management.getSdi();
            String pecStr = management.getPec();
            String ibanStr = management.getIban();
            String bicStr = management.getBic();

            // A non-empty VAT id hides the mandatory-fields message. The payment message is then
            // shown unless both IBAN and BIC are non-empty. For example, VAT "X", IBAN "Y", BIC ""
            // shows the payment message. With no VAT id, only the mandatory message is set
            // visible; the payment message keeps its layout visibility.
            if(vatIdStr != null && !vatIdStr.isEmpty()) {
                mandatoryFieldsMessage.setVisibility(View.GONE);

                if(ibanStr != null && !ibanStr.isEmpty() && bicStr != null && !bicStr.isEmpty())
                    paymentDataMessage.setVisibility(View.GONE);
                else
                    paymentDataMessage.setVisibility(View.VISIBLE);
            } else
                mandatoryFieldsMessage.setVisibility(View.VISIBLE);

            // The country is stored as an ISO 3166 alpha-3 code. It is compared case-insensitively
            // to Italy's code "ITA", so "ita" also matches. Only then do the tax code, SDI and PEC
            // rows appear.
            if(countryStr != null && countryStr.equalsIgnoreCase(Locale.ITALY.getISO3Country())) {
                taxCodeButtonWrapper.setVisibility(View.VISIBLE);
                sdiButtonWrapper.setVisibility(View.VISIBLE);
                pecButtonWrapper.setVisibility(View.VISIBLE);

            } else {
                taxCodeButtonWrapper.setVisibility(View.GONE);
                sdiButtonWrapper.setVisibility(View.GONE);
                pecButtonWrapper.setVisibility(View.GONE);
            }

            // This pattern repeats for address, city, zone and zip. A non-empty value is shown and
            // its arrow hidden, with no click listener, so the row can't be edited. An empty value
            // leaves the layout's text and arrow and makes the row open the editor for that field.
            if(businessInfoStr != null && !businessInfoStr.isEmpty()) {
                businessInfo.setText(businessInfoStr);
                businessInfoArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                businessInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.NAME);
                    }
                });
            }

            if(addressStr != null && !addressStr.isEmpty()) {
                address.setText(addressStr);
                addressArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                addressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.ADDRESS);
                    }
                });
            }

            if(cityStr != null && !cityStr.isEmpty()) {
                city.setText(cityStr);
                cityArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                cityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.CITY);
                    }
                });
            }

            if(zoneStr != null && !zoneStr.isEmpty()) {
                zone.setText(zoneStr);
                zoneArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                zoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.ZONE);
                    }
                });
            }

            if(zipStr != null && !zipStr.isEmpty()) {
                zip.setText(zipStr);
                zipArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                zipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.ZIP);
                    }
                });
            }

            // The code is turned into a display name. The row is read-only only if both the code
            // and the looked-up name are non-empty. A stored code with no name found (null or
            // empty) leaves the row editable, and the raw code is never shown.
            String tentativeRealCountryStr = Utils.getCountryNameFromISO3Code(getContext(), countryStr);

            if(countryStr != null && !countryStr.isEmpty() && tentativeRealCountryStr != null && !tentativeRealCountryStr.isEmpty()) {
                country.setText(tentativeRealCountryStr);
                countryArrow.setVisibility(View.GONE);
            } else {
                final ProfileFragment me = this;
                countryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.COUNTRY);
                    }
                });
            }

            // Business email and phone take the value only when non-empty but stay editable either
            // way, unlike the rows above.
            if(businessEmailStr != null && !businessEmailStr.isEmpty())
                businessEmail.setText(businessEmailStr);

            // One `me` serves all the listeners from here down; the earlier ones were scoped to
            // their own else blocks.
            final ProfileFragment me = this;

            businessEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.EMAIL);
                }
            });

            if(phoneStr != null && !phoneStr.isEmpty())
                phone.setText(phoneStr);

            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.PHONE);
                }
            });

            // VAT id and tax code follow the same rule as the address rows: once set they are
            // shown, with no arrow and no editor.
            if(vatIdStr != null && !vatIdStr.isEmpty()) {
                vatId.setText(vatIdStr);
                vatIdArrow.setVisibility(View.GONE);
            } else {
                vatIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.VAT_ID);
                    }
                });
            }

            if(taxCodeStr != null && !taxCodeStr.isEmpty()) {
                taxCode.setText(taxCodeStr);
                taxCodeArrow.setVisibility(View.GONE);
            } else {
                taxCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        me.editManagementField(EditManagementFieldFragment.ManagementField.TAX_CODE);
                    }
                });
            }

            // SDI and PEC, like email and phone, are always editable. Their rows are only visible
            // for Italy, as set above.
            if(sdiStr != null && !sdiStr.isEmpty())
                sdi.setText(sdiStr);

            sdiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.SDI);
                }
            });

            if(pecStr != null && !pecStr.isEmpty())
                pec.setText(pecStr);

            pecButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.PEC);
                }
            });

            // IBAN and BIC are set even when null or empty, so the TextView then shows no text
            // rather than a placeholder. Both rows are always editable.
            iban.setText(ibanStr);
            bic.setText(bicStr);

            ibanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.IBAN);
                }
            });

            bicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.editManagementField(EditManagementFieldFragment.ManagementField.BIC);
                }
            });

        } else {
            // Without a management, every value shows "-" and no row gets a click listener, so
            // nothing can be edited. The message views and country-dependent wrappers keep their
            // layout visibility.
            businessInfo.setText("-");
            address.setText("-");
            city.setText("-");
            zone.setText("-");
            zip.setText("-");
            country.setText("-");

            businessEmail.setText("-");
            phone.setText("-");
            vatId.setText("-");
            taxCode.setText("-");
            sdi.setText("-");
            pec.setText("-");
            iban.setText("-");
            bic.setText("-");
        }

    }

    /**
     * Opens the editor for one management field. It replaces the main container with slide
     * animations and adds the transaction to the back stack, so Back returns to the profile. It
     * does nothing when no fragment manager is available.
     */
    private void editManagementField(EditManagementFieldFragment.ManagementField field) {
        if(getFragmentManager() != null) {
            EditManagementFieldFragment editManagementFieldFragment = new EditManagementFieldFragment();
            editManagementFieldFragment.setParams(field);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_main_container, editManagementFieldFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

}
