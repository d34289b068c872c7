// Stand-in for SimpleRecyclerView (com.jaychang.srv): the view holder of one cell's row.
package com.jaychang.srv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    /** The cell last bound to this holder, so the adapter can unbind it. */
    SimpleCell<?, ?> boundCell;
    /** True while the adapter's own click listener is set on itemView. */
    boolean clickWired;

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
