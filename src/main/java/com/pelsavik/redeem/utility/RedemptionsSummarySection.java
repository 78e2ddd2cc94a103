/*
 * Builds one section of a sectioned RecyclerView that summarizes a single shop's redemptions over
 * a date range: a header with the shop name, one row per brand in the given list, and a footer
 * with the summed amount. Each row looks up its brand's figures in the shop's JSON object by brand
 * id, while the footer sums every entry in that object. Tapping a row opens RedemptionsFragment
 * with that row's dates, shop, brand and totals, replacing the main container and pushing onto the
 * back stack so Back returns here.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.fragment.RedemptionsFragment;
import com.pelsavik.redeem.fragment.RedemptionsSummaryFragment;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.Shop;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class RedemptionsSummarySection extends StatelessSection {

    private Fragment fragment;
    private Calendar fromDateCalendar, toDateCalendar;
    private Shop shop;
    /**
     * Defines which rows exist and their order: getContentItemsTotal returns its size and position
     * n in onBindItemViewHolder shows element n.
     */
    private ArrayList<Company> brandsWithAtLeastOneRedemption;
    /**
     * Maps a brand id, as a string, to a JSON object holding that brand's period amount and count.
     * The footer reads every key here, so entries for brands missing from the list still count
     * toward the total.
     */
    private JSONObject redemptionsForThisShop;

    public RedemptionsSummarySection(Fragment fragment, Calendar fromDateCalendar, Calendar toDateCalendar, Shop shop, ArrayList<Company> brandsWithAtLeastOneRedemption, JSONObject redemptionsForThisShop) {
        // Supplying header and footer layouts is what makes the header and footer holder methods
        // below take part.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.item_redemptions_summary)
                .headerResourceId(R.layout.item_redemptions_summary_header)
                .footerResourceId(R.layout.item_redemptions_summary_footer)
                .build());

        this.fragment = fragment;
        this.fromDateCalendar = fromDateCalendar;
        this.toDateCalendar = toDateCalendar;
        this.shop = shop;
        this.brandsWithAtLeastOneRedemption = brandsWithAtLeastOneRedemption;
        this.redemptionsForThisShop = redemptionsForThisShop;
    }

    @Override
    public int getContentItemsTotal() {
        return brandsWithAtLeastOneRedemption.size(); // number of items of this section
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        // return a custom instance of ViewHolder for the items of this section
        final RedemptionsSummaryHolder holder = new RedemptionsSummaryHolder(view);
        RedemptionsSummarySection me = this;

        // The listener is attached once, when the holder is created, but holders are rebound to
        // other positions. So it reads the dates, shop, brand and totals from the holder at tap
        // time rather than capturing values now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar fromDateCalendar = holder.getFromDateCalendar();
                Calendar toDateCalendar = holder.getToDateCalendar();
                Shop shop = holder.getShop();
                Company brand = holder.getBrand();
                double periodAmountTotal = holder.getPeriodAmountTotal();
                int periodCountTotal = holder.getPeriodCountTotal();

                // The fragment may no longer be attached to an activity when the tap arrives; in
                // that case the tap does nothing.
                if (me.fragment.getActivity() != null && me.fragment.getActivity().getSupportFragmentManager() != null) {
                    RedemptionsFragment redemptionsFragment = new RedemptionsFragment();
                    redemptionsFragment.setParams(fromDateCalendar, toDateCalendar, shop, brand, periodAmountTotal, periodCountTotal);

                    FragmentTransaction transaction = me.fragment.getActivity().getSupportFragmentManager().beginTransaction();

                    // Order is enter, exit, popEnter, popExit: the new screen slides in from the
                    // right, and Back slides it out to the right again.
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right );
                    transaction.replace(R.id.fragment_main_container, redemptionsFragment);
                    // Adding to the back stack makes Back restore this summary instead of leaving
                    // the container.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // bind your view here
        RedemptionsSummaryHolder itemHolder = (RedemptionsSummaryHolder) viewHolder;

        Company brand = brandsWithAtLeastOneRedemption.get(position);
        // Keys are the brand id written as a decimal string, so brand id 42 is looked up under
        // "42".
        JSONObject brandRedemptions = redemptionsForThisShop.optJSONObject(Integer.toString(brand.getId()));

        // Missing fields fall back to 0.0 here and to optInt's default of 0 below, so a brand
        // entry without totals shows zeros.
        double periodAmountTotal = brandRedemptions.optDouble(RedemptionsSummaryFragment.PERIOD_AMOUNT_TOTAL_KEY, 0.0);
        int periodCountTotal = brandRedemptions.optInt(RedemptionsSummaryFragment.PERIOD_COUNT_TOTAL_KEY);

        itemHolder.applyRedemptionsSummary(this.fragment, this.fromDateCalendar, this.toDateCalendar, this.shop, brand, periodAmountTotal, periodCountTotal);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RedemptionsSummarySectionHeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
        final RedemptionsSummarySectionHeaderHolder headerHolder = (RedemptionsSummarySectionHeaderHolder) viewHolder;

        headerHolder.setText(shop.getName());
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RedemptionsSummarySectionFooterHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
        final RedemptionsSummarySectionFooterHolder footerHolder = (RedemptionsSummarySectionFooterHolder) viewHolder;

        double total = 0.0;
        // Walks all keys of the shop object, skipping any value that is not a JSON object, and
        // adds each brand's period amount.
        Iterator<String> keys = redemptionsForThisShop.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject redemptionsForThisCompany = redemptionsForThisShop.optJSONObject(key);
            if (redemptionsForThisCompany != null) {
                total += redemptionsForThisCompany.optDouble(RedemptionsSummaryFragment.PERIOD_AMOUNT_TOTAL_KEY, 0.0);
            }
        }

        // Two decimals in the device locale: entries of 12.5 and 7.25 give "19.75 €", or "19,75 €"
        // where the locale uses a decimal comma.
        footerHolder.setText(String.format(Locale.getDefault(), "%1$.2f €", total));
    }

    /**
     * Footer row holder; only the single text view for the formatted total is looked up.
     */
    class RedemptionsSummarySectionFooterHolder extends RecyclerView.ViewHolder {

        private TextView text;

        public RedemptionsSummarySectionFooterHolder(View view) {
            super(view);
            text = view.findViewById(R.id.item_redemption_summary_footer_text);
        }

        public void setText(String myText) {
            text.setText(myText);
        }
    }

    /**
     * Header row holder that shows the shop name set in onBindHeaderViewHolder.
     */
    public class RedemptionsSummarySectionHeaderHolder extends RecyclerView.ViewHolder {

        private TextView text;

        public RedemptionsSummarySectionHeaderHolder(View view) {
            super(view);
            text = view.findViewById(R.id.item_redemption_summary_header_text);
        }

        public void setText(String myText) {
            text.setText(myText);
        }

    }
}
