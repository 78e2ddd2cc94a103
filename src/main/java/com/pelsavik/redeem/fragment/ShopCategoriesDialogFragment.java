/*
 * Shows a modal list of shop categories as checkable rows and hands the checked set to a callback
 * when the confirm button closes the dialog. The user may pick several ordinary categories or a
 * single exclusive one. The rows are built only once both setParams and onViewCreated have run, in
 * either order, because building needs both the data and the inflated container. Each row's
 * checkbox is mapped to its category, and onDismiss reads that map to collect the result.
 */
package com.pelsavik.redeem.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.ShopCategory;
import com.pelsavik.redeem.utility.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopCategoriesDialogFragment extends DialogFragment {

    private ViewGroup categoriesContainer;
    private View confirmButton;

    private ArrayList<ShopCategory> categories = null;
    private ArrayList<ShopCategory> alreadySelectedCategories = null;
    private Callback<ArrayList<ShopCategory>> callback = null;
    /**
     * Null until setParams runs, then true. Together with onViewCreatedEnded it gates
     * populateViews.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    /**
     * Only the confirm button sets this, and onDismiss reads it. A back press or other dismissal
     * therefore reports no selection.
     */
    private boolean confirmButtonClicked = false;

    /**
     * Links each inflated row's checkbox to its category. The row click handlers scan it to
     * enforce exclusivity, and onDismiss scans it to build the result.
     */
    private HashMap<CheckBox, ShopCategory> categoryCheckboxMap = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Touching outside would dismiss the dialog without confirming, which reports nothing,
            // so that path is closed off.
            getDialog().setCanceledOnTouchOutside(false);
        }

        return inflater.inflate(R.layout.dialog_fragment_shop_categories, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoriesContainer = view.findViewById(R.id.dialog_fragment_shop_categories_container);
        confirmButton = view.findViewById(R.id.dialog_fragment_shop_categories_confirm_button);
        final ShopCategoriesDialogFragment me = this;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.confirmButtonClicked = true;
                me.dismiss();
            }
        });

        onViewCreatedEnded = true;

        // Whichever of this call and setParams comes second finds both flags set and builds the
        // rows.
        populateViews();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (confirmButtonClicked) {
            // Reset so that a later dismissal of the same instance does not report the selection a
            // second time.
            confirmButtonClicked = false;

            ArrayList<ShopCategory> shopCategories = new ArrayList<>();

            // The result follows HashMap iteration order, not the order the rows appear in. With
            // nothing checked, the callback receives an empty list.
            for (CheckBox categoryCheckbox : categoryCheckboxMap.keySet()) {
                if (categoryCheckbox.isChecked()) {
                    shopCategories.add(categoryCheckboxMap.get(categoryCheckbox));
                }
            }

            if (callback != null) {
                callback.call(shopCategories);
            }
        }
    }

    private void populateViews() {
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            buildCategoriesSelection();
        }
    }

    private void buildCategoriesSelection() {
        for (final ShopCategory category : categories) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.item_with_title_and_checkbox, null, false);
            TextView title = contentView.findViewById(R.id.item_with_title_and_checkbox_title);
            final CheckBox thisCheckBox = contentView.findViewById(R.id.item_with_title_and_checkbox_checkbox);

            title.setText(category.getName());

            // Rows are pre-checked using contains, so matching depends on ShopCategory's equals.
            if (alreadySelectedCategories.contains(category)) {
                thisCheckBox.setChecked(true);
            }
            final ShopCategoriesDialogFragment me = this;
            // Tapping anywhere on the row toggles its box. Checking an exclusive category first
            // clears every box; checking an ordinary one clears only the exclusive boxes. Example:
            // with A and B checked, tapping exclusive X leaves only X checked. Tapping A
            // afterwards clears X and checks A.
            contentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (thisCheckBox.isChecked()) {
                        thisCheckBox.setChecked(false);
                    }
                    else {
                        if (category.isExclusive()) {
                            for (CheckBox cb : me.categoryCheckboxMap.keySet()) {
                                cb.setChecked(false);
                            }
                        } else {
                            for (CheckBox cb : me.categoryCheckboxMap.keySet()) {
                                ShopCategory otherCategory = me.categoryCheckboxMap.get(cb);
                                if (otherCategory != null && otherCategory.isExclusive()) {
                                    cb.setChecked(false);
                                }
                            }
                        }

                        thisCheckBox.setChecked(true);
                    }
                }
            });
            // The map entry is added after the listener is created, but the listener only reads
            // the map when tapped, by which time all rows are registered.
            categoryCheckboxMap.put(thisCheckBox, category);

            categoriesContainer.addView(contentView);
        }
    }

    /**
     * Stores the data and the callback. It may run before or after the view exists, because
     * populateViews waits until both are ready.
     */
    public void setParams(ArrayList<ShopCategory> categories, ArrayList<ShopCategory> alreadySelectedCategories, Callback<ArrayList<ShopCategory>> callback) {
        this.categories = categories;
        this.alreadySelectedCategories = alreadySelectedCategories;
        this.callback = callback;
        paramsPopulated = true;

        populateViews();
    }

}
