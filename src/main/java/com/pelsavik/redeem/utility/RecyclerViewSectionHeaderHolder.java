/*
 * Holds the one text view of a section header row in a RecyclerView. The view is looked up once in
 * the constructor and reused by every setTitle call.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;

public class RecyclerViewSectionHeaderHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public RecyclerViewSectionHeaderHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.item_recyclerview_section_header_text);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
