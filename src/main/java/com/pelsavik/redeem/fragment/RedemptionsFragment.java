/*
 * Lists redemption details for one shop and brand over a date range, with a debounced text search
 * and page-by-page loading. setParams supplies the range, shop, brand and period totals, and the
 * first fetch starts only after both setParams and onViewCreated have run, in either order,
 * through populateViews. Results are kept in redemptionsDetails, which holds everything loaded,
 * and in filteredRedemptionsDetails, which is what the adapter shows. The search rebuilds the
 * filtered list from the full one, while reaching the list bottom fetches the next page URL
 * returned by the server. The count and amount labels start from the passed totals and are later
 * recomputed from the filtered list.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.RedemptionDetail;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.utility.Callback3Values;
import com.pelsavik.redeem.utility.RedemptionsDetailsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RedemptionsFragment extends Fragment
{
    /**
     * Period and selection set by setParams; brand and shop must be non-null once populateViews
     * passes its guard, because their names are read directly.
     */
    private Calendar fromDateCalendar = null;
    private Calendar toDateCalendar = null;

    private Shop shop = null;
    private Company brand = null;
    private Double periodAmountTotal = null;
    private Integer periodCountTotal = null;

    /**
     * Readiness flags: each stays null until its side has run, and populateViews proceeds only
     * when both are set.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    // ==== Layout stuff ====

    private TextView brandName;
    private TextView shopName;
    private EditText searchInput;
    private ImageView deleteSearchButton;
    private RecyclerView redemptionsContainer;
    private TextView periodTotalCount;
    private TextView periodTotalAmount;

    private View loader;

    // ==== Data handling ====

    private ArrayList<RedemptionDetail> redemptionsDetails = new ArrayList<>();
    /**
     * Subset shown by the adapter and summed by populateTotals; it is replaced by each search and
     * each first page, while redemptionsDetails keeps every loaded entry.
     */
    private ArrayList<RedemptionDetail> filteredRedemptionsDetails = new ArrayList<>();
    /**
     * Next page URL from the last response; cleared while a page request is in flight, and a null
     * value stops any further paging.
     */
    private String nextRedemptionsDetailsUrl;

    // ==== Adapters ====

    private RedemptionsDetailsAdapter redemptionsDetailsAdapter;

    // ==== Fragment lifecycle methods ====

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_redemptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_redemptions_toolbar);

        if (getActivity() != null)
        {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle("");
                // Unlike the promos screen, this one enables the up/home button in the action bar.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        brandName = view.findViewById(R.id.fragment_redemptions_brand_name);
        shopName = view.findViewById(R.id.fragment_redemptions_shop_name);
        searchInput = view.findViewById(R.id.fragment_redemptions_search_input);
        deleteSearchButton = view.findViewById(R.id.fragment_redemptions_delete_search_button);
        redemptionsContainer = view.findViewById(R.id.fragment_redemptions_container);
        periodTotalCount = view.findViewById(R.id.fragment_redemptions_period_total_count);
        periodTotalAmount = view.findViewById(R.id.fragment_redemptions_period_total_amount);

        loader = view.findViewById(R.id.fragment_redemptions_loader);

        RedemptionsFragment me = this;

        // onTextChanged only toggles the clear button; the actual filtering is debounced in
        // afterTextChanged.
        searchInput.addTextChangedListener(new TextWatcher()
        {
            // A java.util.Timer cannot be scheduled again after cancel(), so each keystroke
            // cancels the pending timer and creates a new one.
            private Timer timer = new Timer();
            // Debounce in milliseconds: typing "a" and then "b" 300 ms apart cancels the first
            // task, so a single filter for "ab" runs 600 ms after the last key.
            private final long DELAY = 600;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.length() > 0)
                {
                    me.deleteSearchButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    me.deleteSearchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                timer.cancel();
                timer = new Timer();

                timer.schedule(new TimerTask()
                               {
                                   @Override
                                   public void run()
                                   {
                                       // The TimerTask runs on the Timer's background thread, so
                                       // the filtering is posted to the UI thread; the fragment is
                                       // checked before and after posting, since it may detach in
                                       // between.
                                       if (me.isAdded() && me.getActivity() != null)
                                       {
                                           me.getActivity().runOnUiThread(new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   if (me.isAdded() && me.getActivity() != null)
                                                   {
                                                       // Filtering always starts from the full list, so
                                                       // both narrowing and widening the query work. An
                                                       // empty query still passes matchesSearch for entries
                                                       // with a non-null product name or redeemed-by,
                                                       // because contains("") is true.
                                                       me.filteredRedemptionsDetails = new ArrayList<RedemptionDetail>();

                                                       for (RedemptionDetail redemptionDetail : me.redemptionsDetails)
                                                       {
                                                           if (matchesSearch(redemptionDetail, s.toString().toLowerCase()))
                                                           {
                                                               me.filteredRedemptionsDetails.add(redemptionDetail);
                                                           }
                                                       }

                                                       // Builds a new adapter over the new filtered list,
                                                       // which also recomputes the totals.
                                                       populateRedemptionsDetails();
                                                   }
                                               }
                                           });
                                       }
                                   }
                               }, DELAY);
            }
        });

        deleteSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the text fires the watcher, which hides this button and, after the
                // delay, refilters with an empty query.
                me.searchInput.setText("");
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        redemptionsContainer.setLayoutManager(linearLayoutManager);

        // Set before populateViews so that its guard can pass if setParams has already run.
        onViewCreatedEnded = true;

        populateViews();
    }

    // ==== Layout handling ====

    private void populateViews()
    {
        // Whichever of onViewCreated and setParams runs second gets past this check and starts
        // loading; an earlier call returns without touching the views.
        if (onViewCreatedEnded != null && paramsPopulated != null)
        {
            brandName.setText(brand.getName());
            shopName.setText(shop.getName());
            // The passed totals are shown at once; populateTotals overwrites them with computed
            // values when a page is drawn. getQuantityString picks the plural form that matches
            // the count.
            periodTotalCount.setText(String.format(Locale.getDefault(), "%1$d %2$s", periodCountTotal, getResources().getQuantityString(R.plurals.operation_plurals, periodCountTotal)));
            periodTotalAmount.setText(String.format(Locale.getDefault(), getString(R.string.grandtotal_format), periodAmountTotal));

            getRedemptionsDetails();
        }
    }

    // ==== Contents handling ====

    private void getRedemptionsDetails()
    {
        // Starts a fresh load: passing moreDetails as false makes the callback replace the lists
        // instead of appending to them.
        String redemptionsDetailsUrl = Proxy.getRedemptionsDetailsUrl(fromDateCalendar, toDateCalendar, shop, brand, null);
        getRedemptionsDetails(redemptionsDetailsUrl, false);
    }

    private void getRedemptionsDetails(String redemptionsDetailsUrl, final boolean moreDetails)
    {
        RedemptionsFragment me = this;

        // The loader is shown for both first and follow-up pages and hidden once the response is
        // handled.
        loader.setVisibility(View.VISIBLE);

        Proxy.getRedemptionsDetails(this, redemptionsDetailsUrl, new Callback3Values<ArrayList<RedemptionDetail>, Integer, String> ()
        {
            @Override
            public void call(final ArrayList<RedemptionDetail> redemptionsDetails, final Integer totalRedemptionsDetails, final String nextRedemptionsDetailsUrl)
            {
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

                                // Stored before the entries are handled, so paging continues from
                                // whatever URL this response carries, and a null value ends
                                // paging.
                                me.nextRedemptionsDetailsUrl = nextRedemptionsDetailsUrl;

                                // A follow-up page is appended to the full list, which the search
                                // filters, and its entries that the typed search matches to the
                                // existing adapter, and the totals are counted again. A null or
                                // empty page changes nothing.
                                if (moreDetails)
                                {
                                    if (redemptionsDetails != null && !redemptionsDetails.isEmpty())
                                    {
                                        me.redemptionsDetails.addAll(redemptionsDetails);
                                        String query = me.searchInput.getText().toString().toLowerCase();
                                        ArrayList<RedemptionDetail> matchingRedemptionsDetails = new ArrayList<RedemptionDetail>();
                                        for (RedemptionDetail redemptionDetail : redemptionsDetails)
                                        {
                                            if (query.isEmpty() || matchesSearch(redemptionDetail, query))
                                            {
                                                matchingRedemptionsDetails.add(redemptionDetail);
                                            }
                                        }
                                        me.redemptionsDetailsAdapter.addRedemptionsDetails(matchingRedemptionsDetails);
                                        // Totals are recounted over filteredRedemptionsDetails.
                                        me.populateTotals();
                                    }
                                }
                                else
                                {
                                    // A first page replaces both the full and the filtered list;
                                    // a failed one (null) leaves them. The list is redrawn only
                                    // when that page is non-empty.
                                    if (redemptionsDetails != null)
                                    {
                                        me.redemptionsDetails = new ArrayList<RedemptionDetail>(redemptionsDetails);
                                        me.filteredRedemptionsDetails = new ArrayList<RedemptionDetail>(redemptionsDetails);
                                    }

                                    if (redemptionsDetails != null && !redemptionsDetails.isEmpty())
                                    {
                                        populateRedemptionsDetails();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void populateRedemptionsDetails()
    {
        RedemptionsFragment me = this;

        // A new adapter is built on each call, over the current filtered list and the brand; its
        // bottom listener drives paging.
        redemptionsDetailsAdapter = new RedemptionsDetailsAdapter(this, brand, filteredRedemptionsDetails, new RedemptionsDetailsAdapter.OnBottomReachedListener()
        {
            @Override
            public void onBottomReached(int position)
            {
                // The URL is cleared before the request, so repeated bottom-reached calls while
                // the page loads start no duplicate fetch; the response then stores the following
                // URL.
                if (me.nextRedemptionsDetailsUrl != null)
                {
                    String nextPageUrl = me.nextRedemptionsDetailsUrl;

                    me.nextRedemptionsDetailsUrl = null;

                    me.getRedemptionsDetails(nextPageUrl, true);
                }
            }
        });

        // Recomputes the count and amount from the filtered list, replacing the totals passed to
        // setParams.
        populateTotals();

        redemptionsContainer.setAdapter(redemptionsDetailsAdapter);

        redemptionsDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * The search's test: the lower-case query is part of the product name or of redeemed-by.
     */
    private static boolean matchesSearch(RedemptionDetail redemptionDetail, String query)
    {
        // Null entries never match, and a match in either field is enough; for example, query
        // "cof" matches product name "Coffee".
        return redemptionDetail != null &&
            ((redemptionDetail.getProductName() != null && redemptionDetail.getProductName().toLowerCase().contains(query)) ||
             (redemptionDetail.getRedeemedBy() != null && redemptionDetail.getRedeemedBy().toLowerCase().contains(query)));
    }

    private void populateTotals()
    {
        int totalCount = filteredRedemptionsDetails.size();
        periodTotalCount.setText(String.format(Locale.getDefault(), "%1$d %2$s", totalCount, getResources().getQuantityString(R.plurals.operation_plurals, totalCount)));

        double totalAmount = 0f;
        for (RedemptionDetail redemptionDetail : filteredRedemptionsDetails)
        {
            Double discountValue = redemptionDetail.getDiscountValue();
            // Null and NaN discount values are skipped, so entries worth 2.5, null and 1.0 sum to
            // 3.5.
            if (discountValue != null && !Double.isNaN(discountValue))
            {
                totalAmount += discountValue;
            }
        }
        periodTotalAmount.setText(String.format(Locale.getDefault(), getString(R.string.grandtotal_format), totalAmount));
    }

    /**
     * Can be called before or after the view exists; populateViews starts loading only once both
     * have happened. The primitive totals are boxed into the nullable fields.
     */
    public void setParams(Calendar fromDateCalendar, Calendar toDateCalendar, Shop shop, Company brand, double periodAmountTotal, int periodCountTotal)
    {
        this.fromDateCalendar = fromDateCalendar;
        this.toDateCalendar = toDateCalendar;
        this.shop = shop;
        this.brand = brand;
        this.periodAmountTotal = periodAmountTotal;
        this.periodCountTotal = periodCountTotal;

        paramsPopulated = true;

        populateViews();
    }
}
