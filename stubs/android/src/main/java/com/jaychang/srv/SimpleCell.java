// Stand-in for SimpleRecyclerView (com.jaychang.srv): one list row. It holds its item, names its
// layout, makes its view holder and binds the item into it; SimpleRecyclerView shows it.
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    public interface OnCellClickListener<T> {
        void onCellClicked(T item);
    }

    private T item;
    private OnCellClickListener<T> onCellClickListener;

    public SimpleCell(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public OnCellClickListener<T> getOnCellClickListener() {
        return onCellClickListener;
    }

    /** Called with the cell's item when its row is tapped. */
    public void setOnCellClickListener(OnCellClickListener<T> onCellClickListener) {
        this.onCellClickListener = onCellClickListener;
    }

    /** The layout inflated for this cell's row. */
    protected abstract int getLayoutRes();

    /** cellView is getLayoutRes() inflated into parent (not attached). */
    protected abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    /** payload is the first payload of a partial change (notifyItemChanged(pos, payload)), else null. */
    protected abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);

    /** Called when the row stops showing this cell (recycled or rebound to another cell). */
    protected void onUnbindViewHolder(VH holder) {
    }
}
