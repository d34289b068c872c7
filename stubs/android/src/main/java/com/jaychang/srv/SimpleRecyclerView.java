// Stand-in for SimpleRecyclerView (com.jaychang.srv): a RecyclerView that owns its adapter and
// shows a list of SimpleCells (linear or grid), with an optional empty-state view, spacing and a
// load-more listener.
//
// XML attributes, read by name (declare them in the app's attrs.xml, e.g. in a "SimpleRecyclerView"
// styleable): srv_layoutMode (enum linear_vertical=0, linear_horizontal=1, grid=2),
// srv_gridSpanCount (integer), srv_spacing (dimension, with edges), srv_emptyStateView (layout).
package com.jaychang.srv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.srv.decoration.GridSpacingItemDecoration;
import com.jaychang.srv.decoration.LinearSpacingItemDecoration;

import java.util.List;

@SuppressWarnings({"rawtypes"})
public class SimpleRecyclerView extends RecyclerView {

    private final SimpleAdapter adapter = new SimpleAdapter();
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoadingMore;
    private ItemDecoration spacingDecoration;

    public SimpleRecyclerView(Context context) {
        this(context, null);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Layout mode, span count, spacing and empty-state layout come only from attributes written on
    // this view's own XML tag, so a style or theme that sets them has no effect here, unlike the
    // library, which reads them as styled attributes.
    public SimpleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdapter(adapter);
        String mode = attribute(attrs, "srv_layoutMode");
        String span = attribute(attrs, "srv_gridSpanCount");
        if ("grid".equals(mode) || "2".equals(mode)) {
            useGridMode(span == null ? 2 : Integer.parseInt(span));
        } else if ("linear_horizontal".equals(mode) || "1".equals(mode)) {
            useLinearHorizontalMode();
        } else {
            useLinearVerticalMode();
        }
        String spacing = attribute(attrs, "srv_spacing");
        if (spacing != null) {
            // Only a trailing "px" is taken as raw pixels. Every other unit, sp and pt included,
            // is scaled by the screen density as if it were dp, whereas a dimension attribute in
            // the library is converted by its own unit. For example, "8dp" at density 2 gives 16
            // px and "8px" gives 8.
            addSpacing(Math.round(Float.parseFloat(spacing.replaceAll("[^0-9.]", ""))
                    * (spacing.endsWith("px") ? 1 : getResources().getDisplayMetrics().density)));
        }
        int emptyLayout = resourceAttribute(attrs, "srv_emptyStateView");
        if (emptyLayout != 0) setEmptyStateView(emptyLayout);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) isLoadingMore = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    // Layout modes

    public void useLinearVerticalMode() {
        setLayoutManager(new LinearLayoutManager(getContext(), VERTICAL, false));
    }

    public void useLinearHorizontalMode() {
        setLayoutManager(new LinearLayoutManager(getContext(), HORIZONTAL, false));
    }

    public void useGridMode(int spanCount) {
        final GridLayoutManager grid = new GridLayoutManager(getContext(), spanCount);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isShowingEmptyState() ? grid.getSpanCount() : 1;
            }
        });
        setLayoutManager(grid);
    }

    /** Equal gaps of spacingDp dp between cells and around the list's edge. */
    public void setSpacingIncludeEdge(int spacingDp) {
        addSpacing(Math.round(spacingDp * getResources().getDisplayMetrics().density));
    }

    private void addSpacing(int spacingPx) {
        if (spacingDecoration != null) removeItemDecoration(spacingDecoration);
        spacingDecoration = getLayoutManager() instanceof GridLayoutManager
                ? GridSpacingItemDecoration.newBuilder().spacing(spacingPx).includeEdge(true).build()
                : LinearSpacingItemDecoration.newBuilder().spacing(spacingPx).includeEdge(true).build();
        addItemDecoration(spacingDecoration);
    }

    // Cells

    /** The list's own cells, live: changes made to it need a notify on getAdapter(). */
    public List<SimpleCell> getAllCells() {
        return adapter.cells;
    }

    public SimpleCell getCell(int position) {
        return adapter.cells.get(position);
    }

    public int getItemCount() {
        return adapter.cells.size();
    }

    public boolean isEmpty() {
        return adapter.cells.isEmpty();
    }

    public void addCell(SimpleCell cell) {
        addCell(adapter.cells.size(), cell);
    }

    public void addCell(int position, SimpleCell cell) {
        boolean wasEmptyState = adapter.isShowingEmptyState();
        adapter.cells.add(position, cell);
        cellsAdded(wasEmptyState, position, 1);
    }

    public void addCells(List<? extends SimpleCell> cells) {
        boolean wasEmptyState = adapter.isShowingEmptyState();
        int start = adapter.cells.size();
        adapter.cells.addAll(cells);
        cellsAdded(wasEmptyState, start, cells.size());
    }

    private void cellsAdded(boolean wasEmptyState, int start, int count) {
        isLoadingMore = false;
        if (wasEmptyState && count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(start, count);
        }
    }

    public void removeCell(int position) {
        adapter.cells.remove(position);
        if (adapter.isShowingEmptyState()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRemoved(position);
        }
    }

    public void removeCell(SimpleCell cell) {
        int position = adapter.cells.indexOf(cell);
        if (position >= 0) removeCell(position);
    }

    /** Removes every cell and shows the empty-state view, if one is set. */
    public void removeAllCells() {
        removeAllCells(true);
    }

    public void removeAllCells(boolean showEmptyStateView) {
        adapter.cells.clear();
        adapter.emptyStateWanted = showEmptyStateView;
        isLoadingMore = false;
        adapter.notifyDataSetChanged();
    }

    // Empty state

    public void setEmptyStateView(int layoutRes) {
        setEmptyStateView(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    public void setEmptyStateView(View emptyStateView) {
        adapter.emptyStateView = emptyStateView;
        adapter.notifyDataSetChanged();
    }

    /** Shows the empty-state view while the list has no cells. */
    public void showEmptyStateView() {
        adapter.emptyStateWanted = true;
        adapter.notifyDataSetChanged();
    }

    public void hideEmptyStateView() {
        adapter.emptyStateWanted = false;
        adapter.notifyDataSetChanged();
    }

    // Load more

    /** Asked for more when the last cell comes into view; asked again once cells are added. */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private void checkLoadMore() {
        if (onLoadMoreListener == null || isLoadingMore || adapter.cells.isEmpty()) return;
        if (!(getLayoutManager() instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (last >= adapter.cells.size() - 1 && onLoadMoreListener.shouldLoadMore()) {
            isLoadingMore = true;
            final OnLoadMoreListener listener = onLoadMoreListener;
            post(listener::onLoadMore);
        }
    }

    // XML attributes by name, so that no R class is needed here

    private static String attribute(AttributeSet attrs, String name) {
        if (attrs == null) return null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) return attrs.getAttributeValue(i);
        }
        return null;
    }

    private static int resourceAttribute(AttributeSet attrs, String name) {
        if (attrs == null) return 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) return attrs.getAttributeResourceValue(i, 0);
        }
        return 0;
    }
}
