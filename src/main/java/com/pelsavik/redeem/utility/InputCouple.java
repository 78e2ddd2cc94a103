/*
 * Pairs a Material TextInputLayout with its EditText so the two can be passed and read as one
 * value; neither can be replaced after construction.
 */
package com.pelsavik.redeem.utility;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class InputCouple {

    private TextInputLayout wrapper;
    private EditText input;

    public InputCouple(TextInputLayout wrapper, EditText input){
        this.wrapper = wrapper;
        this.input = input;
    }

    //region getters

    public TextInputLayout getWrapper() {
        return wrapper;
    }

    public EditText getInput() {
        return input;
    }

    //endregion getters
}
