package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Company;

/**
 * A company row; a holder is rebound to other companies as the list scrolls.
 */
public class CompanyHolder extends RecyclerView.ViewHolder {

    private Company company;

    private ImageView image;
    private TextView title;

    public CompanyHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.item_company_image);
        title = itemView.findViewById(R.id.item_company_title);
    }

    /**
     * Runs on every bind. Glide loads a non-null, non-empty logo URL and clears the image for any
     * other. The title is always set.
     */
    public void applyCompany(Fragment fragment, Company company) {
        // Kept so getCompany returns the company currently bound.
        this.company = company;

        String logoUrl = this.company.getLogoUrl();
        if (logoUrl != null && !logoUrl.isEmpty()){
            Glide.with(fragment.getContext())
                    .load(logoUrl)
                    .into(image);
        } else {
            Glide.with(fragment.getContext()).clear(image);
        }

        title.setText(this.company.getName());

    }

    //region getters

    public Company getCompany() {
        return company;
    }

    //endregion getters
}
