/*
 * GridView that asks a listener for another page once the last item is visible after a scroll
 * event. It registers itself as its own scroll listener. The isScrolled and isLoading flags gate
 * each request, and addData or clean reopens the gate once a page arrives. The adapter must be an
 * ArrayAdapter, which receives the new items.
 */
package com.garmerel.boutir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EndlessGridView<T> extends GridView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        public void loadMore(int total);
    }

    public EndlessGridView(Context context) {
        super(context);
        init();
    }

    public EndlessGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private boolean isScrolled;

    private boolean isLoading;

    private OnLoadMoreListener listener;

    private int itemsBehind = 10;

    private ArrayAdapter adapter;

    private void init() {
        // A later setOnScrollListener call from outside would replace this registration and stop
        // load-more requests.
        this.setOnScrollListener(this);
    }

    public void setItemsBehind(int count) {
        this.itemsBehind = count;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter a) {
        super.setAdapter(a);
        // The cast throws ClassCastException for any adapter that is not an ArrayAdapter.
        this.adapter = (ArrayAdapter) a;
    }

    public void addData(List data) {
        // Clearing isLoading here is what allows the next loadMore. A request that returns nothing
        // must still call addData or clean.
        isLoading = false;
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
    }

    public void clean() {
        isLoading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    public void addData(T[] data) {
        addData(new ArrayList<T>(Arrays.asList(data)));
    }

    public void addData(T data) {
        addData(new ArrayList<T>(Arrays.asList(data)));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // These three are all the scroll states, so any state change marks the view as scrolled.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE) {
            isScrolled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // without a load more listener there is nothing to notify
        if (listener == null) return;

        // Zero or less means the last item is visible. For example, 40 items with first visible 30
        // and 10 visible gives 0, so loadMore(40) fires once until addData or clean clears
        // isLoading.
        if (isScrolled && !isLoading && totalItemCount - visibleItemCount - firstVisibleItem <= 0) {
            isLoading = true;
            isScrolled = false;
            listener.loadMore(totalItemCount);
        }
    }

}
