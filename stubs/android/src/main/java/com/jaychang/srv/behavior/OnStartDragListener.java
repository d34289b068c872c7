// Stand-in for SimpleRecyclerView (com.jaychang.srv.behavior): asked to start dragging a row.
package com.jaychang.srv.behavior;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
