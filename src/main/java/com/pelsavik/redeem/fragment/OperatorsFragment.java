/*
 * Lists the operators of a shop in two sections, active and inactive, and lets the user add a new
 * operator. Views are filled only after both onViewCreated and setParams have run, in either
 * order; each of them calls populateViews, which checks two flags. populateViews sets the title,
 * wires the add button and loads the operators through Proxy. The result is split by
 * populateOperators into two OperatorsSection objects inside one SectionedRecyclerViewAdapter.
 * When a section reports a changed operator, or a new one is created, moveOperatorInRightList
 * moves it between the sections and notifies the adapter item by item.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.OperatorsSection;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsFragment extends Fragment {
    private TextView toolbarTitle;
    private View addOperatorButton;
    private RecyclerView operatorsContainer;
    private View noOperatorsView;
    private View loader;

    /**
     * Both sections stay null until a non-empty operators list has been loaded; the create flow
     * uses a null active section to choose between reloading everything and moving a single
     * operator.
     */
    private OperatorsSection activeOperatorsSection;
    private OperatorsSection inactiveOperatorsSection;

    private SectionedRecyclerViewAdapter sectionAdapter;

    /**
     * Shop whose operators are shown, and null is allowed. With null, the title falls back to the
     * current user's operator shop, no shop id is sent on create, and null is passed to
     * Proxy.getOperators.
     */
    private Shop shop = null;
    /**
     * Null means not yet set. Both flags are only ever set to true, so a null check is the whole
     * test: onViewCreatedEnded marks that the view references exist, and paramsPopulated marks
     * that setParams has run.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_operators, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_operators_toolbar);

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        toolbarTitle = view.findViewById(R.id.fragment_operators_toolbar_title);
        addOperatorButton = view.findViewById(R.id.fragment_operators_add_operator_button);
        operatorsContainer = view.findViewById(R.id.fragment_operators_container);
        noOperatorsView = view.findViewById(R.id.fragment_operators_no_operators_view);
        loader = view.findViewById(R.id.fragment_operators_loader);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        operatorsContainer.setLayoutManager(linearLayoutManager);

        // Set only after every view lookup, so populateViews never touches a null view; if
        // setParams already ran, the call below fills the screen now.
        onViewCreatedEnded = true;

        // Populate views only if all the parameters have been populated and the onViewCreated has ended
        populateViews();
    }

    /**
     * @brief Populates the views only if all the parameters have been populated and the onViewCreated has ended
     */
    private void populateViews() {
        // Runs only when both gates are open, so whichever of onViewCreated and setParams comes
        // second does the work. Each later setParams call runs it again, reloading the list and
        // replacing the button listener.
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            // The title takes the first non-empty name: the passed shop, then the current user's
            // operator shop, then the generic operators string. For example, with shop null and a
            // user shop named Central, the title is Central.
            if (shop != null && shop.getName() != null && !shop.getName().isEmpty())
                toolbarTitle.setText(shop.getName());
            else {
                Shop userShop = MainApplication.getInstance().getCurrentUser().getOperatorShop();
                if (userShop != null && userShop.getName() != null && !userShop.getName().isEmpty())
                    toolbarTitle.setText(userShop.getName());
                else
                    toolbarTitle.setText(getString(R.string.operators));
            }

            // Each tap builds a fresh name dialog, and its cancel and confirm buttons close over
            // that dialog instance.
            addOperatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    View dialogView = layoutInflater.inflate(R.layout.dialog_insert_new_operator_name, null, false);

                    final EditText input = dialogView.findViewById(R.id.dialog_insert_new_operator_name_input);
                    View cancelButton = dialogView.findViewById(R.id.dialog_insert_new_operator_name_cancel_button);
                    View confirmButton = dialogView.findViewById(R.id.dialog_insert_new_operator_name_confirm_button);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.TransparentBackgroundAlertDialogTheme);
                    alertDialogBuilder.setView(dialogView);

                    final AlertDialog alertDialog = alertDialogBuilder.create();

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses only while the dialog is showing and the activity is
                            // neither finishing nor destroyed, so no dismiss is attempted on a
                            // window that is going away.
                            if (alertDialog.isShowing() && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                alertDialog.dismiss();
                        }
                    });

                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newOperatorName = input.getText().toString();

                            // An empty name does nothing and leaves the dialog open. The text is
                            // not trimmed, so a name made only of spaces is sent as it is.
                            if (!newOperatorName.isEmpty()) {
                                try {
                                    // The request body always holds the name and holds the shop id
                                    // only when a shop was passed; the keys come from Proxy.
                                    JSONObject data = new JSONObject();
                                    data.putOpt(Proxy.NAME_KEY_FOR_CREATE_NEW_OPERATOR_PARAMS, newOperatorName);

                                    if (shop != null)
                                        data.putOpt(Proxy.SHOP_ID_KEY_FOR_CREATE_NEW_OPERATOR_PARAMS, shop.getId());

                                    Proxy.createNewOperator(OperatorsFragment.this, data, new Callback<User>() {
                                        @Override
                                        public void call(final User newOperator) {
                                            // The answer is handed to the UI thread. isAdded and
                                            // getActivity are checked before posting and again
                                            // inside the Runnable, since the fragment can be
                                            // detached between the two.
                                            if (OperatorsFragment.this.isAdded() && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (OperatorsFragment.this.isAdded() && getActivity() != null) {
                                                            // A null operator means the creation failed, and
                                                            // only the generic error modal is shown.
                                                            if (newOperator != null) {
                                                                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                                                                View dialogView = layoutInflater.inflate(R.layout.dialog_share_credentials, null, false);

                                                                TextView title = dialogView.findViewById(R.id.dialog_share_credentials_title);
                                                                TextView description = dialogView.findViewById(R.id.dialog_share_credentials_description);

                                                                title.setText(getString(R.string.share_new_operator_credentials_title));
                                                                description.setText(getString(R.string.share_new_operator_credentials_description));

                                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.TransparentBackgroundAlertDialogTheme);
                                                                alertDialogBuilder.setView(dialogView);

                                                                final AlertDialog alertDialog = alertDialogBuilder.create();
                                                                // The credentials dialog ignores outside touches, so
                                                                // the only way out is tapping its view, which also
                                                                // shares the credentials.
                                                                alertDialog.setCanceledOnTouchOutside(false);

                                                                alertDialog.show();

                                                                dialogView.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        if (alertDialog.isShowing() && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                                                            alertDialog.dismiss();

                                                                        // After dismissing, shares a message built from the
                                                                        // new operator's email and clear password through
                                                                        // the share helper.
                                                                        Utils.shareText(getActivity(), getString(R.string.share_credentials), RedeemUtils.buildShareCredentialsMessage(getActivity(), newOperator.getEmail(), newOperator.getPasswordClear()));
                                                                    }
                                                                });

                                                                // Puts the new operator in the section that matches
                                                                // its active flag. A list that was empty has no
                                                                // sections yet, so it is loaded again instead.
                                                                if (activeOperatorsSection == null) populateViews();
                                                                else moveOperatorInRightList(newOperator);
                                                            } else
                                                                Utils.showModal(getActivity(), null, getString(R.string.generic_error), null);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    // putOpt can throw JSONException; in that case it is logged,
                                    // the generic error is shown and no request is sent.
                                    Utils.logError(getClass().getSimpleName(), e.getMessage(), e);
                                    Utils.showModal(getActivity(), null, getString(R.string.generic_error), null);
                                }

                                // The name dialog closes right after the request is sent, or after
                                // building the body failed, without waiting for the answer.
                                if (alertDialog.isShowing() && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                    alertDialog.dismiss();
                            }
                        }
                    });

                    alertDialog.setCanceledOnTouchOutside(false);

                    alertDialog.show();
                }
            });

            // The loader is hidden only in the callback, and only if the fragment is still added.
            loader.setVisibility(View.VISIBLE);

            // Loads the operators for the shop, which may be null. The callback goes through the
            // same double isAdded check as creation.
            Proxy.getOperators(this, shop, new Callback<ArrayList<User>>() {
                @Override
                public void call(final ArrayList<User> operators) {
                    if (OperatorsFragment.this.isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OperatorsFragment.this.isAdded() && getActivity() != null) {
                                    loader.setVisibility(View.GONE);

                                    // A null list and an empty list both show the empty view.
                                    // populateOperators is not called, so the sections and the
                                    // adapter are left as they were, which is null on a first
                                    // load.
                                    if (operators == null || operators.isEmpty()) {
                                        operatorsContainer.setVisibility(View.GONE);
                                        noOperatorsView.setVisibility(View.VISIBLE);
                                    } else {
                                        operatorsContainer.setVisibility(View.VISIBLE);
                                        noOperatorsView.setVisibility(View.GONE);

                                        populateOperators(operators);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Splits operators by isActive, keeping input order within each list, and builds a new adapter
     * with the active section first. For example, five operators of which three are active give
     * sections of 3 and 2. Each load replaces any previous adapter.
     */
    private void populateOperators(ArrayList<User> operators) {
        ArrayList<User> activeOperators = new ArrayList<>();
        ArrayList<User> inactiveOperators = new ArrayList<>();

        // Send each operator to its relative section
        for (User operator : operators) {
            if (operator.isActive())
                activeOperators.add(operator);
            else
                inactiveOperators.add(operator);
        }

        // Create the section adapter for the RecyclerView
        sectionAdapter = new SectionedRecyclerViewAdapter();

        // Both sections report a changed operator through the same callback, which moves it to the
        // section that matches its active flag.
        activeOperatorsSection = new OperatorsSection(OperatorsFragment.this, getString(R.string.active_operators), activeOperators, shop, new Callback<User>() {
            @Override
            public void call(User operator) {
                moveOperatorInRightList(operator);
            }
        });
        inactiveOperatorsSection = new OperatorsSection(OperatorsFragment.this, getString(R.string.inactive_operators), inactiveOperators, shop, new Callback<User>() {
            @Override
            public void call(User operator) {
                moveOperatorInRightList(operator);
            }
        });

        sectionAdapter.addSection(activeOperatorsSection);
        sectionAdapter.addSection(inactiveOperatorsSection);

        operatorsContainer.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * @param operator The operator that needs to be moved to the active or inactive list
     * @brief Update the list of operators. If the operator is active and it is in the inactive list, it is moved to the active list and vice versa.
     */
    private void moveOperatorInRightList(User operator) {
        // A null operator from a section only shows the generic error.
        if (operator != null) {
            // If operator is active, add it to the active list and remove it from the inactive list
            if (operator.isActive()) {
                // Add user to the active list
                int activeAddPosition = activeOperatorsSection.addOperator(operator);
                // addOperator and removeOperator return the position they changed in their
                // section. A negative value means nothing changed, so no notify is sent. In each
                // branch the add happens before the remove.
                if (activeAddPosition >= 0)
                    sectionAdapter.notifyItemInsertedInSection(activeOperatorsSection, activeAddPosition);

                // Remove user from the inactive list, if present
                int inactiveRemovePosition = inactiveOperatorsSection.removeOperator(operator);
                // Removing from the other section keeps the operator in one section only. For
                // example, an operator that becomes active while at inactive position 2 is added
                // to the active section and then removed from inactive position 2.
                if (inactiveRemovePosition >= 0)
                    sectionAdapter.notifyItemRemovedFromSection(inactiveOperatorsSection, inactiveRemovePosition);
            }
            // If operator is not active, remove it from the active list and put it back in the inactive list
            else {
                // Remove user from the active list, if present
                int activeRemovePosition = activeOperatorsSection.removeOperator(operator);
                if (activeRemovePosition >= 0)
                    sectionAdapter.notifyItemRemovedFromSection(activeOperatorsSection, activeRemovePosition);

                // Add user to the inactive list
                int inactiveAddPosition = inactiveOperatorsSection.addOperator(operator);
                if (inactiveAddPosition >= 0)
                    sectionAdapter.notifyItemInsertedInSection(inactiveOperatorsSection, inactiveAddPosition);
            }
        } else
            Utils.showModal(getActivity(), null, getString(R.string.generic_error), null);
    }

    /**
     * The caller passes the shop here, before or after onViewCreated. If called before, it only
     * stores the shop and sets the flag, and onViewCreated then fills the views; if called after,
     * it fills them at once.
     */
    public void setParams(Shop shop) {
        this.shop = shop;

        paramsPopulated = true;
        populateViews();
    }
}
