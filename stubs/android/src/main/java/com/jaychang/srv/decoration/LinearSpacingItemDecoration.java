// Stand-in for SimpleRecyclerView (com.jaychang.srv.decoration): equal gaps between the rows of a
// vertical or horizontal linear list, optionally also before the first and after the last row.
package com.jaychang.srv.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;

    private LinearSpacingItemDecoration(Builder builder) {
        spacing = builder.spacing;
        includeEdge = builder.includeEdge;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        boolean first = position == 0;
        boolean last = position == state.getItemCount() - 1;
        int edge = includeEdge ? spacing : 0;
        int before = first ? edge : spacing;
        int after = last ? edge : 0;
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        boolean horizontal = lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL;
        if (horizontal) {
            outRect.set(before, edge, after, edge);
        } else {
            outRect.set(edge, before, edge, after);
        }
    }

    public static final class Builder {
        private int spacing;
        private boolean includeEdge;

        /** The gap in pixels. */
        public Builder spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Builder includeEdge(boolean includeEdge) {
            this.includeEdge = includeEdge;
            return this;
        }

        public LinearSpacingItemDecoration build() {
            return new LinearSpacingItemDecoration(this);
        }
    }
}
