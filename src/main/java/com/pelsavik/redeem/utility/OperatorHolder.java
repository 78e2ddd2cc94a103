/*
 * Binds one user to an operator list row and lets a shop operator other than the signed-in user be
 * switched on or off through a confirmation dialog. applyOperator fills the texts and flag colour,
 * then attaches the dialog to either the whole row (active user) or the activate button (inactive
 * user). It clears the listener on the other view so a reused holder keeps no handler from a
 * previous row. The dialog asks Proxy to flip the state. On the UI thread it then closes itself
 * and passes the returned user to the caller's callback.
 */
package com.pelsavik.redeem.utility;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.model.User;

import java.text.DateFormat;

public class OperatorHolder extends RecyclerView.ViewHolder {

    /**
     * Last user passed to applyOperator and returned by getOperator.
     */
    private User operator;

    private TextView name;
    private TextView email;
    private TextView date;
    private ImageView flag;
    private View activateButton;

    public OperatorHolder(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.item_operator_name);
        email = itemView.findViewById(R.id.item_operator_email);
        date = itemView.findViewById(R.id.item_operator_date);
        flag = itemView.findViewById(R.id.item_operator_flag);
        activateButton = itemView.findViewById(R.id.item_operator_activate_button);
    }

    public void applyOperator(Fragment fragment, User operator, Shop shop, Callback<User> callback) {
        this.operator = operator;

        // The current user (getCurrentUser), or anyone who is not a shop operator, is shown as the main
        // account. It shows only the email and cannot be toggled.
        if (operator.getEmail().equalsIgnoreCase(MainApplication.getInstance().getCurrentUser().getEmail())
            || operator.getProfileType() != User.ProfileType.SHOP_OPERATOR){

            name.setVisibility(View.VISIBLE);
            name.setText(operator.getEmail());
            email.setVisibility(View.GONE);
            date.setText(fragment.getString(R.string.main_account));

            //because the other items have this text color
            flag.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.tertiaryTextColorLight), PorterDuff.Mode.SRC_IN);
        } else {
            // A null or empty first name hides the name line, so a reused row does not keep
            // another operator's name.
            if (operator.getFirstName() != null && !operator.getFirstName().isEmpty()){
                name.setVisibility(View.VISIBLE);
                name.setText(operator.getFirstName());
            } else {
                name.setVisibility(View.GONE);
            }

            email.setVisibility(View.VISIBLE);
            email.setText(operator.getEmail());

            // The join date is shown in the default locale's short date-and-time style, and a
            // missing date shows a dash.
            if (operator.getDateJoined() != null){
                date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(operator.getDateJoined()));
            } else {
                date.setText("-");
            }

            flag.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        // Visibility and listeners are set in both branches because holders are reused. An active
        // row that was inactive must lose the button listener, and the reverse must lose the row
        // listener.
        if (operator.isActive()){
            flag.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActivateOrDeactivateOperatorDialog(fragment, operator, shop, callback);
                }
            });

            activateButton.setOnClickListener(null);
        } else {
            flag.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);

            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActivateOrDeactivateOperatorDialog(fragment, operator, shop, callback);
                }
            });

            itemView.setOnClickListener(null);
        }
    }

    private void showActivateOrDeactivateOperatorDialog(Fragment fragment, User operator, Shop shop, Callback<User> callback){

        // This repeats the main-account test from applyOperator, so a tap on an active
        // main-account row opens nothing.
        if (operator.getEmail().equalsIgnoreCase(MainApplication.getInstance().getCurrentUser().getEmail())
                || operator.getProfileType() != User.ProfileType.SHOP_OPERATOR) {
            return;
        }

        View dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_activate_or_deactivate_operator, null, false);

        TextView description = dialogView.findViewById(R.id.dialog_activate_or_deactivate_operator_description);
        View buttonsWrapper = dialogView.findViewById(R.id.dialog_activate_or_deactivate_operator_buttons_wrapper);
        View cancelButton = dialogView.findViewById(R.id.dialog_activate_or_deactivate_operator_cancel_button);
        TextView activateOrDeactivateButton = dialogView.findViewById(R.id.dialog_activate_or_deactivate_operator_activate_or_deactivate_button);
        View loader = dialogView.findViewById(R.id.dialog_activate_or_deactivate_operator_loader);

        // The wording follows the state at the moment the dialog opens, the same state that picks
        // the request sent below.
        if (operator.isActive()){
            description.setText(fragment.getString(R.string.deactivate_operator_dialog_description));
        } else {
            description.setText(fragment.getString(R.string.activate_operator_dialog_description));
        }

        AlertDialog dialog = Utils.showCustomDialog(fragment.getActivity(), dialogView, 0, null, false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only while it is still showing and the host activity is
                // neither finishing nor destroyed.
                if (dialog.isShowing() && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
                    dialog.dismiss();
                }
            }
        });

        activateOrDeactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the buttons behind the loader stops a second request from this dialog
                // while the first one runs.
                buttonsWrapper.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);

                // The request asks for the opposite of the current state: an active operator is
                // sent false and an inactive one true.
                Proxy.activateOrDeactivateOperator(fragment, operator.getId(), shop, !operator.isActive(), new Callback<User>() {
                    @Override
                    public void call(User activatedOrDeactivatedUser) {

                        // The response is ignored if the fragment has left its activity. The same
                        // check runs again inside the Runnable because the fragment can detach
                        // between posting and running.
                        if (!fragment.isAdded() || fragment.getActivity() == null){
                            return;
                        }

                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!fragment.isAdded() || fragment.getActivity() == null){
                                    return;
                                }

                                if (dialog.isShowing() && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
                                    dialog.dismiss();
                                }

                                // The callback is optional; with null, only the dialog closes. It
                                // receives the user returned by Proxy, not the one bound to this
                                // row.
                                if (callback != null){
                                    callback.call(activatedOrDeactivatedUser);
                                }
                            }
                        });
                    }
                });

            }
        });
    }

    //region getters

    public User getOperator() {
        return operator;
    }

    //endregion getters
}
