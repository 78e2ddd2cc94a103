/*
 * One titled section of a sectioned RecyclerView that lists operators. It is built on the
 * library's StatelessSection with a header layout and the operator row layout. Rows are bound by
 * OperatorHolder with this section's shop and callback, and the header shows the given title.
 * addOperator and removeOperator change the caller's list in place and return the affected index
 * within this section. Notifying the adapter is left to the caller.
 */
package com.pelsavik.redeem.utility;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.model.User;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;

public class OperatorsSection extends StatelessSection {

    private Fragment fragment;
    private String headerTitle;
    private ArrayList<User> operators;
    private Shop shop;
    private Callback<User> callback;

    public OperatorsSection(Fragment fragment, String headerTitle, ArrayList<User> operators, Shop shop, Callback<User> callback){
        super(SectionParameters.builder().itemResourceId(R.layout.item_operator).headerResourceId(R.layout.item_recyclerview_section_header).build());
        this.fragment = fragment;
        this.headerTitle = headerTitle;
        this.operators = operators;
        this.shop = shop;
        this.callback = callback;
    }

    @Override
    public int getContentItemsTotal() {
        return operators.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new OperatorHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        OperatorHolder operatorHolder = (OperatorHolder) holder;
        User operator = operators.get(position);
        operatorHolder.applyOperator(fragment, operator, shop, callback);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerViewSectionHeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        RecyclerViewSectionHeaderHolder recyclerViewSectionHeaderHolder = (RecyclerViewSectionHeaderHolder) holder;
        recyclerViewSectionHeaderHolder.setTitle(headerTitle);
    }

    /**
     * Duplicates are found by comparing ids across the whole list. Example: with ids [a, b, c],
     * adding b returns -1 and changes nothing, while adding d appends it and returns 3.
     */
    public int addOperator(User operator){
        boolean alreadyInList = false;

        for (int i = 0; i < operators.size(); i++) {
            User user = operators.get(i);
            if (user.getId().equals(operator.getId())){
                alreadyInList = true;
            }
        }

        if (!alreadyInList){
            operators.add(operator);

            return operators.size() - 1;
        } else {
            return -1;
        }
    }

    /**
     * Removes the first user with the same id and returns the index it had, or -1 when none
     * matches. Example: from [a, b, c], removing b returns 1 and leaves [a, c].
     */
    public int removeOperator(User operator){
        for (int i = 0; i < operators.size(); i++) {
            User user = operators.get(i);
            if (user.getId().equals(operator.getId())){
                operators.remove(i);

                return i;
            }
        }

        return -1;
    }

}
