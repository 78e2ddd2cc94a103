/*
 * Start of the scan flow for shop roles. A button asks Proxy.createNewTransaction for a new
 * transaction. When one comes back, it is stored and this fragment is replaced in
 * fragment_main_container by a ScanQrFragment that receives it. The permission callback opens the
 * same scanner once every permission requested under showCameraRequestCode is granted, and shows a
 * toast otherwise.
 */
package com.pelsavik.redeem.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.Utils;

public class NewTransactionFragment extends Fragment {

    /**
     * Request code compared in onRequestPermissionsResult. Results for any other code are ignored.
     */
    private int showCameraRequestCode;

    private View newTransactionButton;
    private View loader;

    /**
     * Last result of createNewTransaction. showScanQrFragment passes it to the scanner, including
     * from the permission path.
     */
    private Transaction transaction;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater
                .inflate(
                        R.layout.fragment_new_transaction,
                        container,
                        false
                );
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        newTransactionButton = view.findViewById(R.id.fragment_new_transaction_new_transaction_button);
        loader = view.findViewById(R.id.fragment_new_transaction_loader);

        final NewTransactionFragment me = this;
        newTransactionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shown before the request and hidden in the callback. Every callback that still
                // finds the fragment attached hides it.
                me.loader.setVisibility(View.VISIBLE);
                Proxy.createNewTransaction(
                        me,
                        new Callback<Transaction>() {
                            public void call(final Transaction transaction) {
                                // The reply may arrive after the user switched tabs. A detached
                                // fragment must not touch its views.
                                if (!me.isAdded() || me.getActivity() == null) {
                                    return;
                                }

                                me.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        // Checked again because the fragment can detach before the
                                        // posted Runnable runs.
                                        if (!me.isAdded() || me.getActivity() == null) {
                                            return;
                                        }

                                        me.loader.setVisibility(View.GONE);

                                        // Stored even when null, replacing any earlier
                                        // transaction. Only a non-null result opens the scanner.
                                        me.transaction = transaction;
                                        if (transaction != null && me.getFragmentManager() != null) {
                                            me.showScanQrFragment();
                                        }
                                    }
                                });
                            }
                        }
                );
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        if (requestCode == showCameraRequestCode) {

            boolean allPermissionsGranted = true;
            // Every result must be PERMISSION_GRANTED. For example, grantResults {GRANTED, DENIED}
            // sets the flag to false and shows the toast.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }

            if (allPermissionsGranted) {
                this.showScanQrFragment();
            } else if (this.getActivity() != null) {
                Utils.showToast(
                        this.getActivity(),
                        this.getString(R.string.all_permission_required)
                );
            }
        }
    }

    private void showScanQrFragment() {
        if (getFragmentManager() != null) {
            ScanQrFragment fragment = new ScanQrFragment();
            fragment.setParams(transaction);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Only enter/exit animations are given, because this replace adds no back-stack entry
            // and is never popped.
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            );
            fragmentTransaction.replace(R.id.fragment_main_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
