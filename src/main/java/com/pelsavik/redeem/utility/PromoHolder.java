/*
 * Binds one Promo into a list row. The constructor looks up the row's image, text and attachment
 * views once. applyPromo fills those views on every bind and keeps the promo, so a click handler
 * can read it back later through getPromo. The company logo loads through Glide, and the creation
 * date uses the short date style of the default locale. Whether an attachment URL exists decides
 * both the attachment marker and whether the row is clickable.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Promo;

import java.text.DateFormat;

public class PromoHolder extends RecyclerView.ViewHolder {
    /**
     * Last promo given to applyPromo. It is null until the first bind and is replaced each time
     * the recycled row is bound to another item.
     */
    private Promo promo;
    private ImageView image;
    private TextView title;
    private TextView description;
    private TextView date;
    private View attachment;

    public PromoHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.item_promo_image);
        title = itemView.findViewById(R.id.item_promo_title);
        description = itemView.findViewById(R.id.item_promo_description);
        date = itemView.findViewById(R.id.item_promo_date);
        attachment = itemView.findViewById(R.id.item_promo_attachment);
    }

    public void applyPromo(Fragment fragment, Promo promo) {
        this.promo = promo;

        // getCompany() must return a non-null company, or the bind throws before any view is
        // updated.
        String imageUrl = this.promo.getCompany().getLogoUrl();

        // A null or empty logo URL clears the image instead of loading one.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide
                .with(fragment.getContext())
                .load(imageUrl)
                .into(image);
        } else {
            Glide.with(fragment.getContext()).clear(image);
        }

        title.setText(this.promo.getTitle());
        description.setText(this.promo.getDescription());

        // A missing creation date hides the date view, so text left from an earlier item in this
        // recycled row is not shown.
        if (this.promo.getCreatedAt() != null) {
            date.setVisibility(View.VISIBLE);
            date.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(this.promo.getCreatedAt()));
        } else {
            date.setVisibility(View.GONE);
        }

        String attachmentUrl = this.promo.getAttachmentUrl();

        // Clickability is set on every bind because rows are reused. An item without an attachment
        // turns it off, and an item with one turns it back on.
        if (attachmentUrl != null && !attachmentUrl.isEmpty()) {
            attachment.setVisibility(View.VISIBLE);
            itemView.setClickable(true);
        } else {
            attachment.setVisibility(View.GONE);
            itemView.setClickable(false);
        }
    }

    public Promo getPromo() {
        return this.promo;
    }
}
