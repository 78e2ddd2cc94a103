/*
 * Plain RecyclerView adapter that shows a list of users as operator rows inflated from
 * item_operator and bound by OperatorHolder. The list is held by reference, and its size and items
 * are read on every count and bind.
 */
package com.pelsavik.redeem.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.User;

import java.util.ArrayList;

public class OperatorsAdapter extends RecyclerView.Adapter<OperatorHolder> {

    private Fragment fragment;
    private ArrayList<User> operators;

    public OperatorsAdapter(Fragment fragment, ArrayList<User> operators){
        this.fragment = fragment;
        this.operators = operators;
    }

    @NonNull
    @Override
    public OperatorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_operator, parent, false);

        OperatorHolder holder = new OperatorHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.getOperator();
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull OperatorHolder holder, int position) {
        User user = operators.get(position);
        // The shop and callback are passed as null, so a toggle finished from these rows notifies
        // no caller.
        holder.applyOperator(fragment, user, null, null);
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

}
