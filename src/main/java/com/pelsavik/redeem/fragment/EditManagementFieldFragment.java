/*
 * Lets the user edit one field of the management record held by MainApplication and sends the
 * change to the server. The layout is wired in onViewCreated, and the field to edit arrives
 * through setParams. populateViews does nothing until both have happened, whichever comes second.
 * It then fills the toolbar title, hint, current value and keyboard type, or shows a country
 * spinner for COUNTRY. Confirming builds a one-entry JSON object and hands it to
 * Proxy.editManagement. On a non-null result the callback broadcasts a profile badge intent, shows
 * a success dialog and pops the back stack.
 */
package com.pelsavik.redeem.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Country;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditManagementFieldFragment extends Fragment {
	/**
	 * Picks the property this screen shows and edits. Each constant maps to one Management getter
	 * in populateViews and one Management key constant in confirmManagementFieldEdit, so a new
	 * constant needs a branch in both.
	 */
	public enum ManagementField {
		NAME,
		ADDRESS,
		CITY,
		ZONE,
		ZIP,
		COUNTRY,
		EMAIL,
		PHONE,
		VAT_ID,
		TAX_CODE,
		SDI,
		PEC,
		IBAN,
		BIC
	}

	private ManagementField managementField = null;
	/**
	 * Left null until setParams sets it to true; populateViews checks for null rather than false.
	 */
	private Boolean paramsPopulated = null;
	/**
	 * Set to true at the end of onViewCreated; together with paramsPopulated it gates
	 * populateViews.
	 */
	private Boolean onViewCreatedEnded = null;

	private TextView toolbarTitle;
	private View countryWrapper;
	private Spinner countrySpinner;
	private TextInputLayout textWrapper;
	private EditText textInput;
	private View confirmButton;
	private View loader;

	/**
	 * Country last picked in the spinner. It stays null until onItemSelected fires, and a null
	 * value makes a COUNTRY confirm stop with an error modal instead of a request.
	 */
	private Country currentCountry;

	@Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_edit_management_field, container, false);
    }
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The toolbar becomes the activity's support action bar with its built-in title blanked,
		// since the visible title is the separate toolbarTitle view filled in populateViews.
		Toolbar toolbar = view.findViewById(R.id.fragment_edit_management_field_toolbar);
		if(getActivity() != null) {
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle("");
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}

		toolbarTitle = view.findViewById(R.id.fragment_edit_management_field_toolbar_title);

		countryWrapper = view.findViewById(R.id.fragment_edit_management_field_country_wrapper);
		countrySpinner = view.findViewById(R.id.fragment_edit_management_field_country_spinner);

		textWrapper = view.findViewById(R.id.fragment_edit_management_field_text_wrapper);
		textInput = view.findViewById(R.id.fragment_edit_management_field_text_input);
		 
		confirmButton = view.findViewById(R.id.fragment_edit_management_field_confirm_button);

		loader = view.findViewById(R.id.fragment_edit_management_field_loader);

		// Held so the anonymous listeners below can reach this fragment's fields and methods.
		final EditManagementFieldFragment me = this;
		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware enter key and the IME done action route through the confirm
                // button, so keyboard submission takes the same confirmManagementFieldEdit path.
                // Returning false leaves the default handling of the action in place.
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					if(me.confirmButton != null) {
						me.confirmButton.performClick();
					}
                }
                return false;
            }
        });

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.confirmManagementFieldEdit();
			}
		});

		// The flag is set before the call, so if setParams already ran the views are filled now;
		// otherwise the later setParams call fills them.
		onViewCreatedEnded = true;
		populateViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the soft keyboard that requestFocusAndShowKeyboard may have opened when the screen
		// goes away.
		Utils.hideKeyboard(getActivity());
	}

	private void populateViews() {
		// Runs only once both the view and the params are ready
		if(onViewCreatedEnded != null && paramsPopulated != null) {
			// For every field except COUNTRY the getters below are called on this object directly,
			// so a management must already be loaded when the views are populated.
			Management retrievedManagement = MainApplication.getInstance().getManagement();
			if(managementField == ManagementField.NAME) {
				String name = getString(R.string.business_info);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getName();
				textInput.setText(value);
				// Input types differ per field: sentence capitalization for free text, all caps
				// for ZONE and code-like fields such as VAT_ID, TAX_CODE, IBAN and BIC, numeric
				// for ZIP, phone for PHONE, and the email variation for EMAIL and PEC.
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.ADDRESS) {
				String name = getString(R.string.address);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getAddress();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.CITY) {
				String name = getString(R.string.city);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getCity();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.ZONE) {
				String name = getString(R.string.zone);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getZone();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.ZIP) {
				String name = getString(R.string.zip_code);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getZip();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.COUNTRY) {
				// COUNTRY swaps the text box for the spinner and never calls
				// requestFocusAndShowKeyboard, so no keyboard opens; the current country value is
				// not read here.
				countryWrapper.setVisibility(View.VISIBLE);
				textWrapper.setVisibility(View.GONE);
				String name = getString(R.string.country);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
                populateCountries();
			} else if(managementField == ManagementField.EMAIL) {
				String name = getString(R.string.email);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getEmail();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.PHONE) {
				String name = getString(R.string.phone);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getPhone();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_PHONE);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.VAT_ID) {
				String name = getString(R.string.vat_id);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getVatId();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.TAX_CODE) {
				String name = getString(R.string.tax_code);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getCf();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.SDI) {
				String name = getString(R.string.sdi);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getSdi();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.PEC) {
				String name = getString(R.string.pec);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getPec();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.IBAN) {
				String name = getString(R.string.iban);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getIban();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				requestFocusAndShowKeyboard();
			} else if(managementField == ManagementField.BIC) {
				String name = getString(R.string.bic);
				toolbarTitle.setText(String.format(getString(R.string.edit_format), name));
				textWrapper.setHint(name);
				String value = retrievedManagement.getBic();
				textInput.setText(value);
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				requestFocusAndShowKeyboard();
			}
		}
	}

    private void populateCountries() {
        // When this returns null nothing is set up, the spinner stays empty and currentCountry
        // stays null, so confirming shows the country error.
        final ArrayList<Country> countries = Utils.loadRightCountriesList(getContext());
        if(countries != null) {
            int currentCountryIndex = -1;
            // Preselects the country whose code equals the device locale's three-letter ISO code,
            // ignoring case. currentCountryIndex stays -1 when nothing matches, and the selection is
            // then left alone.
            String currentIsoCountryCode = Locale.getDefault().getISO3Country();
            ArrayList<String> countryNames = new ArrayList<String>();
            for(int i = 0; i < countries.size(); i ++) {
                Country country = countries.get(i);
                countryNames.add(country.getName());
                // For example, a device locale whose three-letter country is ITA matches a country
                // whose code is "ita" or "ITA". If several entries match, the last one wins,
                // because the loop keeps overwriting the index.
                if(currentIsoCountryCode.equalsIgnoreCase(country.getCode())) {
                    currentCountryIndex = i;
                }
            }
            // Names are added in the same order as countries, so a spinner position is also a
            // valid index into countries in onItemSelected.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner_dropdown, countryNames);
            countrySpinner.setAdapter(adapter);
			final EditManagementFieldFragment me = this;
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position is the same index into countries, since the adapter was built from
                    // that list in order.
                    me.currentCountry = countries.get(position);
                    // A selection restored before layout comes with no view yet.
                    if (view != null)
                        ((TextView) view).setTextColor(ContextCompat.getColor(me.getContext(), R.color.primaryTextColorLight));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Skips preselection when no code matched and the index is still -1.
            if(currentCountryIndex >= 0 && currentCountryIndex < countries.size()) {
                countrySpinner.setSelection(currentCountryIndex);
            }
        }
    }

	private void confirmManagementFieldEdit() {
		// The loader stays up while the request runs. It is hidden by the missing-country return
		// below or by the callback on the UI thread.
		loader.setVisibility(View.VISIBLE);

		final Management retrievedManagement = MainApplication.getInstance().getManagement();
		try {
			// Read for every field; the COUNTRY branch ignores it and sends the selected country
			// instead.
			String text = textInput.getText().toString();
			JSONObject params = new JSONObject();
			if(managementField == ManagementField.NAME) {
				// Each branch puts exactly one entry, so the request carries only the edited
				// field. For example, editing CITY to "Rome" sends one entry under
				// Management.CITY_KEY with value "Rome".
				params.putOpt(Management.NAME_KEY, text);
			} else if(managementField == ManagementField.ADDRESS) {
				params.putOpt(Management.ADDRESS_KEY, text);
			} else if(managementField == ManagementField.CITY) {
				params.putOpt(Management.CITY_KEY, text);
			} else if(managementField == ManagementField.ZONE) {
				params.putOpt(Management.ZONE_KEY, text);
			} else if(managementField == ManagementField.ZIP) {
				params.putOpt(Management.ZIP_KEY, text);
			} else if(managementField == ManagementField.COUNTRY) {
				if(currentCountry == null) {
					loader.setVisibility(View.GONE);
					Utils.showModal(getActivity(), null, getString(R.string.country_error), null);
					return;
				} else {
					// The country's code is sent, not the name shown in the spinner.
					params.putOpt(Management.COUNTRY_KEY, currentCountry.getCode());
				}
			} else if(managementField == ManagementField.EMAIL) {
				params.putOpt(Management.EMAIL_KEY, text);
			} else if(managementField == ManagementField.PHONE) {
				params.putOpt(Management.PHONE_KEY, text);
			} else if(managementField == ManagementField.VAT_ID) {
				params.putOpt(Management.VAT_ID_KEY, text);
			} else if(managementField == ManagementField.TAX_CODE) {
				params.putOpt(Management.CF_KEY, text);
			} else if(managementField == ManagementField.SDI) {
				params.putOpt(Management.SDI_KEY, text);
			} else if(managementField == ManagementField.PEC) {
				params.putOpt(Management.PEC_KEY, text);
			} else if(managementField == ManagementField.IBAN) {
				params.putOpt(Management.IBAN_KEY, text);
			} else if(managementField == ManagementField.BIC) {
				params.putOpt(Management.BIC_KEY, text);
			}

			final EditManagementFieldFragment me = this;
			// The callback may arrive off the main thread, so its UI work is posted through
			// runOnUiThread.
			com.pelsavik.redeem.communication.Proxy.editManagement(this, retrievedManagement.getId(), params, new Callback<Management>() {
				@Override
				public void call(final Management editedManagement) {
					// Attachment is checked before posting and again inside run, because the
					// fragment can be detached between the two.
					if(me.isAdded() && me.getActivity() != null) {
						me.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(me.isAdded() && me.getActivity() != null) {
									me.loader.setVisibility(View.GONE);
									// A null result only hides the loader; no message is shown and
									// the user stays on this screen.
									if(editedManagement != null) {
										if(me.getContext() != null) {
											// Notifies receivers registered on
											// MainFragment.PROFILE_BADGE_INTENT_FILTER that the
											// profile changed.
											Intent intent = new Intent(MainFragment.PROFILE_BADGE_INTENT_FILTER);
											LocalBroadcastManager.getInstance(me.getContext()).sendBroadcast(intent);
										}
										
										RedeemUtils.showFieldEditedSuccessfullyDialog(me.getActivity(), new Runnable() {
											@Override
											public void run() {
												// Pops only while the fragment is still shown and
												// its activity alive, and only before state is
												// saved, because popBackStack after the state is
												// saved throws IllegalStateException.
												if (me.isAdded() && me.isVisible() && !me.isRemoving() && me.getActivity() != null && !me.getActivity().isFinishing() && !me.getActivity().isDestroyed() && me.getFragmentManager() != null && !me.getFragmentManager().isStateSaved()) {
													me.getFragmentManager().popBackStack();
												}
											}
										});
									}
								}
							}
						});
					}
				}
			});
		} catch(JSONException e) {
			// The error is logged under this class's simple name.
			Utils.logError(getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	/**
	 * Relies on getActivity() being non-null; it is called only from populateViews, which runs
	 * after onViewCreated. SHOW_IMPLICIT asks for the keyboard as an implicit request rather than
	 * an explicit one.
	 */
	private void requestFocusAndShowKeyboard() {
		textInput.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Can be called before or after the view exists. It stores the field, marks params as ready,
	 * and lets populateViews fill the screen once onViewCreated has also finished.
	 */
	public void setParams(ManagementField managementField) {
		this.managementField = managementField;
		this.paramsPopulated = true;
		populateViews();
	}
}
