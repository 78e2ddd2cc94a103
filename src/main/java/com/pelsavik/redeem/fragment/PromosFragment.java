/*
 * Shows the list of promos in a RecyclerView. Once the view exists, it installs its toolbar as a
 * bare action bar and fetches promos through Proxy while a loader is shown. The fetch callback
 * moves onto the UI thread and, if the fragment is still attached, swaps the loader for either the
 * list or an empty-state view. A non-empty result builds a fresh PromosAdapter. It then consumes
 * any pending promo deep link held by MainApplication, opening that promo's detail screen for the
 * two management profile types.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.PromoDetailIntent;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.DeepLinkParser;
import com.pelsavik.redeem.model.Promo;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.PromosAdapter;

import java.util.ArrayList;

public class PromosFragment extends Fragment
{
    /**
     * Replaced by a new adapter on every non-empty fetch rather than updated in place.
     */
    private PromosAdapter promosAdapter;

    // ==== Layout stuff ====

    private RecyclerView promosContainer;
    private View noPromosView;

    private View loader;

    // ==== Fragment lifecycle methods ====

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_promos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_promos_toolbar);

        // getActivity() is null when the fragment is not attached; the toolbar is then left unset,
        // but the list is still wired up.
        if (getActivity() != null)
        {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        promosContainer = view.findViewById(R.id.fragment_promos_container);
        noPromosView = view.findViewById(R.id.fragment_promos_no_promos_view);

        loader = view.findViewById(R.id.fragment_promos_loader);

        // The layout manager has to be in place before an adapter arrives, or the RecyclerView
        // lays out nothing.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        promosContainer.setLayoutManager(linearLayoutManager);

        getPromos();
    }

    // ==== Contents handling ====

    protected void getPromos()
    {
        PromosFragment me = this;

        loader.setVisibility(View.VISIBLE);

        Proxy.getPromos(this, new Callback<ArrayList<Promo>>()
        {
            @Override
            public void call(final ArrayList<Promo> promos)
            {
                // Attachment is checked here and again inside the Runnable, because the fragment
                // can detach between posting and running; views are touched only when both checks
                // pass.
                if (me.isAdded() && me.getActivity() != null)
                {
                    me.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (me.isAdded() && me.getActivity() != null)
                            {
                                me.loader.setVisibility(View.GONE);

                                // A null list is treated the same as an empty one and shows the
                                // empty-state view.
                                if (promos != null && !promos.isEmpty())
                                {
                                    me.promosContainer.setVisibility(View.VISIBLE);
                                    me.noPromosView.setVisibility(View.GONE);

                                    populatePromos(promos);
                                }
                                else
                                {
                                    me.promosContainer.setVisibility(View.GONE);
                                    me.noPromosView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void populatePromos(ArrayList<Promo> promos)
    {
        promosAdapter = new PromosAdapter(this, promos);
        promosContainer.setAdapter(promosAdapter);
        promosAdapter.notifyDataSetChanged();

        DeepLinkParser deepLinkParser = new DeepLinkParser(MainApplication.getInstance().getDeepLink());
        // Because of short-circuiting, getCurrentUser() is consulted only for PROMO links, where
        // it must be non-null; only the SHOPS_MANAGEMENT and SHOP_MANAGER profiles act on the
        // link.
        if (deepLinkParser.getType() == DeepLinkParser.Type.PROMO && (MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT || MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOP_MANAGER))
        {
            // The link is cleared before the search, so it is consumed once even when it carries
            // no id or no promo matches; later fetches will not reopen it.
            MainApplication.getInstance().setDeepLink(null);

            if (deepLinkParser.getPromoId() != null)
            {
                // Only the first promo whose id equals the link's id is opened, and the loop stops
                // there.
                for (Promo promo : promos)
                {
                    if (promo.getId() == deepLinkParser.getPromoId())
                    {
                        startActivity(new PromoDetailIntent(getContext(), promo));

                        break;
                    }
                }
            }
        }
    }
}
