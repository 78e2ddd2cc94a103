/*
 * Stand-in for SectionParameters of the SectionedRecyclerViewAdapter library, which Maven Central
 * does not serve. It holds the layout resources of a section's rows; a header or footer resource
 * left unset means the section has no header or footer.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import androidx.annotation.LayoutRes;

public final class SectionParameters {

    /** Marks a resource that was not given. */
    static final int NONE = 0;

    final int itemResourceId;
    final int headerResourceId;
    final int footerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
        this.footerResourceId = builder.footerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId = NONE;
        private int headerResourceId = NONE;
        private int footerResourceId = NONE;

        private Builder() {
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder footerResourceId(@LayoutRes int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == NONE) {
                throw new IllegalStateException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
