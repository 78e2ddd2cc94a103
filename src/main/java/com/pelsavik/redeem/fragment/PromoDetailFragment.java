/*
 * Shows one promo's details: company name in the toolbar, cover image, title, description and an
 * optional attachment link. The promo comes through setParams, which may be called before or after
 * the view exists. Both setParams and onViewCreated set a flag and call populateViews, which fills
 * the views only once both flags are set.
 */
package com.pelsavik.redeem.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Promo;
import com.pelsavik.redeem.utility.Utils;

public class PromoDetailFragment extends Fragment {

    /**
     * Set only through setParams; populateViews reads it once both flags are set.
     */
    private Promo promo = null;
    private TextView toolbarText;
    private ImageView image;
    private TextView title;
    private TextView description;
    private View attachmentWrapper;
    private View attachmentButton;
    private TextView attachmentText;

    /**
     * Both flags stay null until their step runs and are only ever set to true, so populateViews
     * just checks for non-null.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    public PromoDetailFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_promo_detail_toolbar);
        if(getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        toolbarText = view.findViewById(R.id.fragment_promo_detail_toolbar_text);
        image = view.findViewById(R.id.fragment_promo_detail_image);
        title = view.findViewById(R.id.fragment_promo_detail_title);
        description = view.findViewById(R.id.fragment_promo_detail_description);
        attachmentWrapper = view.findViewById(R.id.fragment_promo_detail_attachment_wrapper);
        attachmentButton = view.findViewById(R.id.fragment_promo_detail_attachment_button);
        attachmentText = view.findViewById(R.id.fragment_promo_detail_attachment_text);

        // The flag is set only after every view reference is bound, so populateViews never sees
        // unbound views.
        onViewCreatedEnded = true;
        populateViews();

    }

    private void populateViews() {
        // Example: setParams called before attach sets paramsPopulated, sees onViewCreatedEnded
        // null and returns. Later, onViewCreated sets its flag and the views fill. Called the
        // other way round, the fill happens inside setParams. Once both are set, each later call
        // fills again from the stored promo.
        if(onViewCreatedEnded != null && paramsPopulated != null) {
            // The toolbar text is set only when the promo has a company; otherwise it keeps the
            // layout's text.
            if(promo.getCompany() != null)
                toolbarText.setText(promo.getCompany().getName());

            final String coverUrl = promo.getCoverUrl();
            // A null or empty cover URL hides the image entirely. A non-empty one is loaded into
            // the ImageView with Glide, using this fragment's context.
            if(coverUrl != null && !coverUrl.isEmpty()) {
                Glide.with(getContext()).load(coverUrl).into(image);
            } else
                image.setVisibility(View.GONE);

            title.setText(promo.getTitle());
            description.setText(promo.getDescription());

            final String attachmentUrl = promo.getAttachmentUrl();
            // The attachment section is shown only for a non-empty URL and hidden otherwise.
            if(attachmentUrl != null && !attachmentUrl.isEmpty()) {
                attachmentWrapper.setVisibility(View.VISIBLE);
                final PromoDetailFragment me = this;

                attachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The attachment opens through ACTION_VIEW in whichever app handles the
                        // URL; with none, an error is shown. The URL is captured when
                        // populateViews runs, not when the user taps.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl));
                        try {
                            me.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Utils.showModal(me.getActivity(), null, me.getString(R.string.generic_error), null);
                        }
                    }
                });

            } else
                attachmentWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the promo and marks the parameters as ready. If the view already exists, the fields
     * fill immediately; otherwise onViewCreated fills them.
     */
    public void setParams(Promo promo) {
        this.promo = promo;

        paramsPopulated = true;
        populateViews();
    }

}
