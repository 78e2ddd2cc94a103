/*
 * Binds a per-brand redemption summary into a list row: logo, brand name, count of redeemed
 * coupons and a euro total for a period. applyRedemptionsSummary stores the period bounds, shop,
 * brand and totals on the holder before filling the views. Code that later gets hold of the holder
 * can read back through the getters what the row represents. The logo loads through Glide, and an
 * empty URL clears any image left from a previous bind.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.Shop;

import java.util.Calendar;
import java.util.Locale;

public class RedemptionsSummaryHolder extends RecyclerView.ViewHolder {
    /**
     * The Calendars are stored as passed, not copied, so later changes to the caller's objects
     * show through the getters.
     */
    private Calendar fromDateCalendar;
    private Calendar toDateCalendar;
    private Shop shop;
    private Company brand;
    private ImageView image;
    private TextView title;
    private TextView redemptionsCount;
    private TextView periodTotal;
    private double periodAmountTotal;
    private int periodCountTotal;

    public RedemptionsSummaryHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.item_redemptions_summary_image);
        title = itemView.findViewById(R.id.item_redemptions_summary_title);
        redemptionsCount = itemView.findViewById(R.id.item_redemptions_summary_redemptions_count);
        periodTotal = itemView.findViewById(R.id.item_redemptions_summary_period_total);
    }

    public void applyRedemptionsSummary(Fragment fragment, Calendar fromDateCalendar, Calendar toDateCalendar, Shop shop, Company brand, double periodAmountTotal, int periodCountTotal) {
        this.fromDateCalendar = fromDateCalendar;
        this.toDateCalendar = toDateCalendar;
        this.shop = shop;
        this.brand = brand;
        this.periodAmountTotal = periodAmountTotal;
        this.periodCountTotal = periodCountTotal;

        // brand must be non-null, because its logo URL and name are read without checks.
        String imageUrl = brand.getLogoUrl();

        // A null or empty logo URL clears the image instead of loading one.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide
                    .with(fragment.getContext())
                    .load(imageUrl)
                    .into(image);
        } else {
            Glide.with(fragment.getContext()).clear(image);
        }

        title.setText(brand.getName());
        // The count fills the redeemed_coupons_format string resource. No Locale is passed, so the
        // default locale applies.
        redemptionsCount.setText(String.format(fragment.getString(R.string.redeemed_coupons_format), periodCountTotal));
        // For example, 7.5 gives "7.50 €". The decimal separator follows the default locale.
        periodTotal.setText(String.format(Locale.getDefault(), "%1$.2f €", periodAmountTotal));
    }

    public Calendar getFromDateCalendar() {
        return fromDateCalendar;
    }

    public Calendar getToDateCalendar() {
        return toDateCalendar;
    }

    public Shop getShop() {
        return shop;
    }

    public Company getBrand() {
        return brand;
    }

    public double getPeriodAmountTotal() {
        return periodAmountTotal;
    }

    public int getPeriodCountTotal() {
        return periodCountTotal;
    }
}
