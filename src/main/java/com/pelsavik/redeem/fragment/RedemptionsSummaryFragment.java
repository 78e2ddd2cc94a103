/*
 * Shows a per-shop redemptions summary for a date range chosen with two date buttons. Both ends
 * default to today. Each picker result goes through checkIfNewDatesAreValid, which keeps from no
 * later than to, refreshes the labels and fetches again. Each fetch reads a JSON object with a
 * grand total, shop and brand lists, and a redemptions map keyed by shop id and then brand id.
 * populateRedemptionsSummary turns that object into one RedemptionsSummarySection per shop that
 * has an entry in the map, shown through a SectionedRecyclerViewAdapter.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedemptionsSummarySection;
import com.pelsavik.redeem.utility.Utils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class RedemptionsSummaryFragment extends Fragment
{
    public static final String PERIOD_AMOUNT_TOTAL_KEY = "period_amount_total";
    public static final String PERIOD_COUNT_TOTAL_KEY = "period_count_total";

    /**
     * Keys read from the period response JSON.
     */
    private static final String PERIOD_GRANDTOTAL_KEY = "period_grandtotal";
    private static final String REDEMPTIONS_KEY = "redemptions";
    private static final String SHOPS_KEY = "shops";
    public static final String BRANDS_KEY = "brands";

    /**
     * Selected range; these fields outlive view recreation, so the defaults set in onViewCreated
     * apply only while they are still null.
     */
    private Calendar fromDateCalendar;
    private Calendar toDateCalendar;

    // ==== Layout stuff ====

    private View fromDateButton;
    private TextView fromDateText;
    private View toDateButton;
    private TextView toDateText;
    private RecyclerView redemptionsSummaryContainer;
    private View noRedemptionsSummaryView;
    private TextView periodGrandTotal;

    private View loader;

    private SectionedRecyclerViewAdapter sectionAdapter;

    // ==== Fragment lifecycle methods ====

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_redemptions_summary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        fromDateButton = view.findViewById(R.id.fragment_redemptions_summary_from_date_button);
        fromDateText = view.findViewById(R.id.fragment_redemptions_summary_from_date);
        toDateButton = view.findViewById(R.id.fragment_redemptions_summary_to_date_button);
        toDateText = view.findViewById(R.id.fragment_redemptions_summary_to_date);
        redemptionsSummaryContainer = view.findViewById(R.id.fragment_redemptions_summary_container);
        noRedemptionsSummaryView = view.findViewById(R.id.fragment_redemptions_summary_no_redemptions_view);
        periodGrandTotal = view.findViewById(R.id.fragment_redemptions_summary_period_grand_total);

        loader = view.findViewById(R.id.fragment_redemptions_summary_loader);

        // Both ends default to the start of today, so the first fetch covers a single day.
        if (fromDateCalendar == null)
        {
            fromDateCalendar = Calendar.getInstance();
            fromDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            fromDateCalendar.set(Calendar.MINUTE, 0);
            fromDateCalendar.set(Calendar.SECOND, 0);
            fromDateCalendar.set(Calendar.MILLISECOND, 0);
        }

        if (toDateCalendar == null)
        {
            toDateCalendar = Calendar.getInstance();
            toDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            toDateCalendar.set(Calendar.MINUTE, 0);
            toDateCalendar.set(Calendar.SECOND, 0);
            toDateCalendar.set(Calendar.MILLISECOND, 0);
        }

        // Labels are set before the first fetch and again after each accepted range change.
        updateDates();

        RedemptionsSummaryFragment me = this;

        fromDateButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens on that end's current date, and the picked date is checked
                // against the other end.
                Utils.showDatePicker(me.getContext(), me.fromDateCalendar, new Callback<Calendar>()
                {
                    @Override
                    public void call(Calendar newFromDate)
                    {
                        me.checkIfNewDatesAreValid(newFromDate, me.toDateCalendar, true);
                    }
                });
            }
        });

        toDateButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.showDatePicker(me.getContext(), me.toDateCalendar, new Callback<Calendar>()
                {
                    @Override
                    public void call(Calendar newToDate)
                    {
                        me.checkIfNewDatesAreValid(me.fromDateCalendar, newToDate, false);
                    }
                });
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        redemptionsSummaryContainer.setLayoutManager(linearLayoutManager);

        getRedemptionsSummary();
    }

    // ==== Contents handling ====

    private void getRedemptionsSummary()
    {
        loader.setVisibility(View.VISIBLE);

        RedemptionsSummaryFragment me = this;
        // The URL is built from the range at call time, so a fetch after a range change uses the
        // new dates.
        Proxy.getPlainJSONResponse(this, Proxy.getPeriodRedemptionsUrl(fromDateCalendar, toDateCalendar), new Callback<JSONObject>()
        {
            @Override
            public void call(final JSONObject jsonResponse)
            {
                if (me.isAdded() && me.getActivity() != null)
                {
                    // Views are touched only while the fragment is still attached, checked both
                    // before and after posting to the UI thread.
                    me.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (me.isAdded() && me.getActivity() != null)
                            {
                                me.loader.setVisibility(View.GONE);

                                // Sections are shown only when both the shops and brands arrays
                                // are present and non-empty. A null response, or either array
                                // missing or empty, shows the no-redemptions view and a zero
                                // grand total.
                                if (jsonResponse != null && jsonResponse.optJSONArray(SHOPS_KEY) != null && jsonResponse.optJSONArray(SHOPS_KEY).length() > 0 && jsonResponse.optJSONArray(BRANDS_KEY) != null && jsonResponse.optJSONArray(BRANDS_KEY).length() > 0)
                                {
                                    me.redemptionsSummaryContainer.setVisibility(View.VISIBLE);
                                    me.noRedemptionsSummaryView.setVisibility(View.GONE);

                                    populateRedemptionsSummary(jsonResponse);
                                }
                                else
                                {
                                    me.redemptionsSummaryContainer.setVisibility(View.GONE);
                                    me.noRedemptionsSummaryView.setVisibility(View.VISIBLE);
                                    me.periodGrandTotal.setText(String.format(getString(R.string.grandtotal_format), 0d));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void populateRedemptionsSummary(final JSONObject jsonResponse)
    {
        // optDouble returns NaN when the key is missing.
        double totalAmount = jsonResponse.optDouble(PERIOD_GRANDTOTAL_KEY);
        periodGrandTotal.setText(String.format(getString(R.string.grandtotal_format), totalAmount));

        // A new sectioned adapter is built for each response, so sections from an earlier range
        // are not kept.
        sectionAdapter = new SectionedRecyclerViewAdapter();

        ArrayList<Shop> shops = Shop.createList(jsonResponse.optJSONArray(SHOPS_KEY));
        ArrayList<Company> brands = Company.createList(jsonResponse.optJSONArray(BRANDS_KEY));
        for (Shop shop : shops)
        {
            // A response without redemptions, or a shop with no entry under its id, yields no
            // section for that shop.
            JSONObject redemptions = jsonResponse.optJSONObject(REDEMPTIONS_KEY);
            if (redemptions != null)
            {
                JSONObject shopRedemptionJsonObject = redemptions.optJSONObject(Integer.toString(shop.getId()));
                if (shopRedemptionJsonObject != null)
                {
                    ArrayList <Company> shopBrands = new ArrayList<Company>();
                    // Brand keys must be numeric strings, since Integer.valueOf throws on others.
                    // Each key is matched to the brands list, and keys without a matching brand
                    // are dropped: with keys 3 and 9 and brands 3 and 5, the section lists brand 3
                    // only.
                    Iterator<String> brandKeys = shopRedemptionJsonObject.keys();
                    while (brandKeys.hasNext())
                    {
                        int brandId = Integer.valueOf(brandKeys.next());
                        for (Company brand : brands)
                        {
                            if (brand.getId() == brandId)
                            {
                                shopBrands.add(brand);

                                break;
                            }
                        }
                    }

                    // Each section receives the shop, its matched brands and the shop's raw JSON
                    // object, from which it builds its rows.
                    sectionAdapter.addSection(new RedemptionsSummarySection(this, fromDateCalendar, toDateCalendar, shop, shopBrands, shopRedemptionJsonObject));
                }
            }
        }

        redemptionsSummaryContainer.setAdapter(sectionAdapter);

        sectionAdapter.notifyDataSetChanged();
    }

    private void checkIfNewDatesAreValid(Calendar newFromDateCalendar, Calendar newToDateCalendar, boolean fromDateChanged)
    {
        // Work happens only when either end moves to another calendar day; comparison is by day of
        // year and year, so picking the same day again does nothing.
        if (fromDateCalendar.get(Calendar.DAY_OF_YEAR) != newFromDateCalendar.get(Calendar.DAY_OF_YEAR) ||
                 fromDateCalendar.get(Calendar.YEAR) != newFromDateCalendar.get(Calendar.YEAR) ||
                 toDateCalendar.get(Calendar.DAY_OF_YEAR) != newToDateCalendar.get(Calendar.DAY_OF_YEAR) ||
                 toDateCalendar.get(Calendar.YEAR) != newToDateCalendar.get(Calendar.YEAR))
        {
            // An inverted range collapses onto the date just picked: with 10–12 March, choosing
            // from 15 March sets both ends to 15 March, and choosing to 5 March sets both ends to
            // 5 March.
            if (newFromDateCalendar.after(newToDateCalendar))
            {
                if (fromDateChanged)
                {
                    fromDateCalendar = newFromDateCalendar;
                    toDateCalendar = fromDateCalendar;
                }
                else
                {
                    fromDateCalendar = newToDateCalendar;
                    toDateCalendar = newToDateCalendar;
                }
            }
            else
            {
                fromDateCalendar = newFromDateCalendar;
                toDateCalendar = newToDateCalendar;
            }

            // Labels are refreshed and the summary fetched again only after a real change.
            updateDates();

            getRedemptionsSummary();
        }
    }

    private void updateDates()
    {
        // Medium date style in the device's default locale.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        fromDateText.setText(formatter.format(fromDateCalendar.getTime()));
        toDateText.setText(formatter.format(toDateCalendar.getTime()));
    }
}
