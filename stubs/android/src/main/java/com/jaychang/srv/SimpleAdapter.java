// Stand-in for SimpleRecyclerView (com.jaychang.srv): the list's adapter. One view type per cell
// class (and layout), rows inflated from the cell's getLayoutRes(), plus an optional empty-state row.
package com.jaychang.srv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
final class SimpleAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

    static final int EMPTY_STATE_TYPE = Integer.MAX_VALUE;

    final List<SimpleCell> cells = new ArrayList<>();
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final List<SimpleCell> typeSamples = new ArrayList<>();
    View emptyStateView;
    boolean emptyStateWanted;

    boolean isShowingEmptyState() {
        return emptyStateWanted && emptyStateView != null && cells.isEmpty();
    }

    @Override
    public int getItemCount() {
        return isShowingEmptyState() ? 1 : cells.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowingEmptyState()) return EMPTY_STATE_TYPE;
        SimpleCell cell = cells.get(position);
        String key = cell.getClass().getName() + "#" + cell.getLayoutRes();
        Integer type = viewTypes.get(key);
        if (type == null) {
            type = typeSamples.size();
            typeSamples.add(cell);
            viewTypes.put(key, type);
        }
        return type;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_STATE_TYPE) {
            FrameLayout box = new FrameLayout(parent.getContext());
            box.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (emptyStateView.getParent() != null) {
                ((ViewGroup) emptyStateView.getParent()).removeView(emptyStateView);
            }
            box.addView(emptyStateView);
            return new SimpleViewHolder(box);
        }
        SimpleCell sample = typeSamples.get(viewType);
        View cellView = LayoutInflater.from(parent.getContext()).inflate(sample.getLayoutRes(), parent, false);
        return sample.onCreateViewHolder(parent, cellView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position, List<Object> payloads) {
        if (holder.getItemViewType() == EMPTY_STATE_TYPE) return;
        final SimpleCell cell = cells.get(position);
        if (holder.boundCell != null && holder.boundCell != cell) {
            ((SimpleCell) holder.boundCell).onUnbindViewHolder(holder);
        }
        holder.boundCell = cell;
        final SimpleCell.OnCellClickListener listener = cell.getOnCellClickListener();
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onCellClicked(cell.getItem()));
            holder.clickWired = true;
        } else if (holder.clickWired) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            holder.clickWired = false;
        }
        Object payload = payloads.isEmpty() ? null : payloads.get(0);
        cell.onBindViewHolder(holder, position, holder.itemView.getContext(), payload);
    }

    @Override
    public void onViewRecycled(SimpleViewHolder holder) {
        if (holder.boundCell != null) {
            ((SimpleCell) holder.boundCell).onUnbindViewHolder(holder);
            holder.boundCell = null;
        }
    }
}
