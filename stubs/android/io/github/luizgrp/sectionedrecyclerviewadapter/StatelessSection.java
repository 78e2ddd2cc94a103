/*
 * Stand-in for StatelessSection of the SectionedRecyclerViewAdapter library, which Maven Central
 * does not serve. A section is an optional header, a run of content items and an optional footer
 * inside a SectionedRecyclerViewAdapter; subclasses make and bind the holders for each row kind.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StatelessSection {

    private final SectionParameters parameters;

    public StatelessSection(SectionParameters parameters) {
        this.parameters = parameters;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is the item's index among this section's content items. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Needed only when the parameters name a header resource. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("getHeaderViewHolder not overridden");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** Needed only when the parameters name a footer resource. */
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        throw new UnsupportedOperationException("getFooterViewHolder not overridden");
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    final boolean hasHeader() {
        return parameters.headerResourceId != SectionParameters.NONE;
    }

    final boolean hasFooter() {
        return parameters.footerResourceId != SectionParameters.NONE;
    }

    /** Rows this section occupies in the adapter: header, content items and footer. */
    final int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal() + (hasFooter() ? 1 : 0);
    }

    final SectionParameters getParameters() {
        return parameters;
    }
}
