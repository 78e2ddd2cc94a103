/*
 * Binds one RedemptionDetail into a redemption list row. The constructor looks up four text views,
 * and applyRedemptionDetail fills them on each bind and stores the detail for later reads. The
 * redemption time is shown only when the current user from MainApplication has one of three shop
 * profile types; otherwise a dash appears. Depending on the release's discount type, the discount
 * appears as a two-decimal euro amount or a whole-number percentage.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.RedemptionDetail;
import com.pelsavik.redeem.model.Release;
import com.pelsavik.redeem.model.User;

import java.text.DateFormat;
import java.util.Locale;

public class RedemptionDetailHolder extends RecyclerView.ViewHolder {
    private RedemptionDetail redemptionDetail;
    private TextView title;
    private TextView operator;
    private TextView date;
    private TextView discount;

    public RedemptionDetailHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.item_redemption_title);
        operator = itemView.findViewById(R.id.item_redemption_operator);
        date = itemView.findViewById(R.id.item_redemption_date);
        discount = itemView.findViewById(R.id.item_redemption_discount);
    }

    public void applyRedemptionDetail(Fragment fragment, Company brand, RedemptionDetail redemptionDetail) {
        this.redemptionDetail = redemptionDetail;

        // getCurrentUser() must return a non-null user, since its profile type is read without a
        // check.
        User user = MainApplication.getInstance().getCurrentUser();

        if ((user.getProfileType() == User.ProfileType.SHOP_OPERATOR || user.getProfileType() == User.ProfileType.SHOP_MANAGER || user.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT)
                && redemptionDetail.getRedeemedAt() != null) {
            // Short date and short time in the default locale's style.
            date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(redemptionDetail.getRedeemedAt()));
        } else {
            date.setText("-");
        }

        operator.setText(redemptionDetail.getRedeemedBy());

        Release.DiscountType discountType = redemptionDetail.getDiscountType();
        Double discountValue = redemptionDetail.getDiscountValue();

        // A NaN value is treated like a missing value, so it shows "-" just as a null type or a
        // null value does.
        if (discountType != null && discountValue != null && !discountValue.isNaN()) {
            if (discountType == Release.DiscountType.DISCOUNT_TYPE_FIXED) {
                // For example, 5.5 gives "5.50 €". The decimal separator follows the default
                // locale, so some locales give "5,50 €".
                discount.setText(String.format(Locale.getDefault(), "%1$.2f €", discountValue));
            } else if (discountType == Release.DiscountType.DISCOUNT_TYPE_PERCENT) {
                // %.0f rounds half up: 12.5 gives "13%" and 12.4 gives "12%". The doubled percent
                // sign prints a literal "%".
                discount.setText(String.format(Locale.getDefault(),"%1$.0f%%", discountValue));
            }
        } else {
            discount.setText("-");
        }

        title.setText(redemptionDetail.getProductName());
    }

    public RedemptionDetail getRedemptionDetail() {
        return redemptionDetail;
    }
}
