/*
 * Feeds a list of companies into a RecyclerView. Each row inflates item_company and is filled by
 * CompanyHolder.applyCompany, which uses the fragment's context to load the logo. The adapter
 * keeps a reference to the caller's list and reads its size on every count, so changes to that
 * list appear once the adapter is notified.
 */
package com.pelsavik.redeem.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Company;

import java.util.ArrayList;

public class CompaniesAdapter extends RecyclerView.Adapter<CompanyHolder> {

    private Fragment fragment;
    private ArrayList<Company> companies;

    public CompaniesAdapter(Fragment fragment, ArrayList<Company> companies){
        this.fragment = fragment;
        this.companies = companies;
    }

    @NonNull
    @Override
    public CompanyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_company, parent, false);

        return new CompanyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyHolder holder, int position) {
        Company company = companies.get(position);
        // A holder is rebound whenever it is reused for another position, so applyCompany has to
        // set every view for the new company.
        holder.applyCompany(fragment, company);
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

}
