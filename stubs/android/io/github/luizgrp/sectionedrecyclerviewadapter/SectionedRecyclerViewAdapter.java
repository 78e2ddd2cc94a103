/*
 * Stand-in for SectionedRecyclerViewAdapter of the library of the same name, which Maven Central
 * does not serve. A RecyclerView adapter that lays its sections one after another, each as an
 * optional header, its content items and an optional footer, and inflates and binds every row
 * through the section it belongs to.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View types are sectionIndex * KINDS + kind, so every section inflates its own layouts. */
    private static final int KINDS = 3;
    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;
    private static final int KIND_FOOTER = 2;

    private final List<StatelessSection> sections = new ArrayList<>();

    /** Appends a section after the existing ones. Call notifyDataSetChanged afterwards if shown. */
    public void addSection(StatelessSection section) {
        sections.add(section);
    }

    /** position is the new item's index among the section's content items. */
    public void notifyItemInsertedInSection(StatelessSection section, int position) {
        notifyItemInserted(adapterPositionOf(section, position));
    }

    /** position is the index the removed item had among the section's content items. */
    public void notifyItemRemovedFromSection(StatelessSection section, int position) {
        notifyItemRemoved(adapterPositionOf(section, position));
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            StatelessSection section = sections.get(i);
            int end = start + section.getSectionItemsTotal();
            if (position < end) {
                int offset = position - start;
                int kind;
                if (section.hasHeader() && offset == 0) {
                    kind = KIND_HEADER;
                } else if (section.hasFooter() && position == end - 1) {
                    kind = KIND_FOOTER;
                } else {
                    kind = KIND_ITEM;
                }
                return i * KINDS + kind;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StatelessSection section = sections.get(viewType / KINDS);
        SectionParameters parameters = section.getParameters();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % KINDS) {
            case KIND_HEADER:
                return section.getHeaderViewHolder(inflater.inflate(parameters.headerResourceId, parent, false));
            case KIND_FOOTER:
                return section.getFooterViewHolder(inflater.inflate(parameters.footerResourceId, parent, false));
            default:
                return section.getItemViewHolder(inflater.inflate(parameters.itemResourceId, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        StatelessSection section = sections.get(viewType / KINDS);
        switch (viewType % KINDS) {
            case KIND_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case KIND_FOOTER:
                section.onBindFooterViewHolder(holder);
                break;
            default:
                section.onBindItemViewHolder(holder, position - sectionStart(section) - (section.hasHeader() ? 1 : 0));
                break;
        }
    }

    private int adapterPositionOf(StatelessSection section, int positionInSection) {
        return sectionStart(section) + (section.hasHeader() ? 1 : 0) + positionInSection;
    }

    private int sectionStart(StatelessSection section) {
        int start = 0;
        for (StatelessSection s : sections) {
            if (s == section) {
                return start;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section not in this adapter");
    }
}
