/*
 * Loads companies through Proxy and shows them in a vertical list, or shows an empty-state view
 * when none come back. onViewCreated binds the views, gives the RecyclerView a linear layout and
 * starts the load. getCompanies shows the loader, and its callback moves to the UI thread before
 * swapping the loader for the list or the empty view and building a new adapter.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.CompaniesAdapter;

import java.util.ArrayList;

/**
 * This class represents the companies screen.
 */
public class CompaniesFragment extends Fragment {

    /**
     * Looked up in onViewCreated and needed before getCompanies runs: it uses loader at once and
     * the other views in its callback.
     */
    private RecyclerView companiesContainer;
    private CompaniesAdapter companiesAdapter;
    private View noCompaniesView;
    private View loader;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_companies, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get a reference to the views.
        companiesContainer = view.findViewById(R.id.fragment_companies_container);
        noCompaniesView = view.findViewById(R.id.fragment_companies_no_companies_view);
        loader = view.findViewById(R.id.fragment_companies_loader);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        companiesContainer.setLayoutManager(layoutManager);

        getCompanies();
    }

    /**
     * Loads the companies and populates the list.
     */
    protected void getCompanies() {
        loader.setVisibility(View.VISIBLE);

        // Kept so the callback can check whether this fragment is still attached when the result
        // arrives.
        final CompaniesFragment fragment = this;
        Proxy.getCompanies(this, new Callback<ArrayList<Company>>() {
            @Override
            public void call(final ArrayList<Company> companies) {
                // A result that arrives after the fragment was removed is dropped, since
                // getActivity() would be null and there would be no screen to update.
                if (!fragment.isAdded() || fragment.getActivity() == null) {
                    return;
                }

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between posting this
                        // Runnable and its run on the UI thread.
                        if (!fragment.isAdded() || fragment.getActivity() == null) {
                            return;
                        }

                        loader.setVisibility(View.GONE);
                        // A null result and an empty list are treated alike: the list is hidden
                        // and the empty-state view is shown.
                        if (companies == null || companies.isEmpty()) {
                            companiesContainer.setVisibility(View.GONE);
                            noCompaniesView.setVisibility(View.VISIBLE);
                            return;
                        }

                        companiesContainer.setVisibility(View.VISIBLE);
                        noCompaniesView.setVisibility(View.GONE);
                        populateCompanies(companies);
                    }
                });
            }
        });
    }

    /**
     * Populates the companies list with a given list of companies.
     *
     * @param companies the list of companies.
     */
    private void populateCompanies(ArrayList<Company> companies) {
        // Each load builds a fresh adapter over the given list instead of updating the previous
        // one.
        companiesAdapter = new CompaniesAdapter(this, companies);
        companiesContainer.setAdapter(companiesAdapter);
        companiesAdapter.notifyDataSetChanged();
    }

}
