/*
 * Hooks RecyclerView's ItemTouchHelper to an optional adapter so that long-press drags reorder
 * rows and swipes dismiss them. The two behaviour objects are read again on every callback, so a
 * change takes effect on the next gesture. getMovementFlags turns them into direction flags.
 * onMove and onSwiped pass positions to the adapter and the move listener. onChildDraw slides and
 * fades swiped rows, and onSelectedChanged and clearView mark a gesture's start and end on holders
 * that implement ItemTouchHelperViewHolder.
 */
package com.garmerel.boutir.widget.recycler

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class SimpleItemTouchHelperCallback @JvmOverloads constructor(val adapter: ItemTouchHelperAdapter? = null) :
    ItemTouchHelper.Callback() {

    var dragBehavior: DragBehavior? = null
    var swipeDismissBehavior: SwipeDismissBehavior? = null

    /**
     * With no dragBehavior this returns true, but getMovementFlags still gives no drag directions
     * unless canDrag is true, so nothing can be dragged.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return dragBehavior?.canLongPressToDrag ?: true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        // Any one of the three swipe switches turns swiping on; getMovementFlags decides which
        // directions are allowed.
        return swipeDismissBehavior?.canSwipe == true || swipeDismissBehavior?.canSwipeLeft == true || swipeDismissBehavior?.canSwipeRight == true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Grid rows may be dragged in all four directions and can never be swiped, whatever
        // swipeDismissBehavior says.
        if (recyclerView.layoutManager is GridLayoutManager) {
            var dragFlags = 0
            if (dragBehavior?.canDrag == true) {
                dragFlags = (ItemTouchHelper.UP or ItemTouchHelper.DOWN) or (ItemTouchHelper.START or ItemTouchHelper.END)
            }
            return makeMovementFlags(dragFlags, 0)
        } else {
            var dragFlags = 0
            if (dragBehavior?.canDrag == true) {
                // Any layout manager that is not a grid is cast to LinearLayoutManager, and drag
                // follows its scroll axis.
                dragFlags = if ((recyclerView.layoutManager as LinearLayoutManager).orientation == LinearLayoutManager.VERTICAL) {
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN
                } else {
                    ItemTouchHelper.START or ItemTouchHelper.END
                }
            }
            var swipeFlags = 0
            // canSwipe grants both START and END and overrides the one-sided switches;
            // canSwipeLeft alone yields START only.
            if (swipeDismissBehavior?.canSwipe == true) {
                swipeFlags = swipeFlags or ItemTouchHelper.START or ItemTouchHelper.END
            } else {
                if (swipeDismissBehavior?.canSwipeLeft == true) {
                    swipeFlags = swipeFlags or ItemTouchHelper.START
                }
                if (swipeDismissBehavior?.canSwipeRight == true) {
                    swipeFlags = swipeFlags or ItemTouchHelper.END
                }
            }
            return makeMovementFlags(dragFlags, swipeFlags)
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Rows of different ViewHolder classes refuse to swap, so a drag never crosses into
        // another view type.
        return if (target.javaClass != source.javaClass) {
            false
        } else {
            // Returning true tells ItemTouchHelper that the move was accepted, so the adapter must
            // have reordered its data by then.
            adapter?.onItemMove(source.adapterPosition, target.adapterPosition)
            onCellMoveListener?.onCellMoved(target.adapterPosition, source.adapterPosition)
            true
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The adapter must remove the row at this position; otherwise the swiped view stays
        // off-screen.
        adapter?.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // handles swipe to remove
            if (swipeDismissBehavior?.isSwipeFadeOutEnabled == true) {
                // Opacity falls linearly with distance: for a width of 400 and dX of -100, alpha =
                // 1 - 100/400 = 0.75, and a full-width swipe reaches 0.
                val alpha = 1 - abs(dX) / viewHolder.itemView.width
                viewHolder.itemView.alpha = alpha
            }
            // The row is moved here instead of by super, so swipe drawing relies only on this
            // translation.
            viewHolder.itemView.translationX = dX
        } else {
            // handles drag
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Holders are told when a drag or swipe starts, not when the state goes back to idle;
        // clearView handles the end.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemTouchHelperViewHolder) {
                (viewHolder as ItemTouchHelperViewHolder).onItemSelected()
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Restores the opacity that the swipe fade may have lowered, because ItemTouchHelper
        // recycles this view for other rows.
        viewHolder.itemView.alpha = 1.0f
        if (viewHolder is ItemTouchHelperViewHolder) {
            (viewHolder as ItemTouchHelperViewHolder).onItemClear()
        }
    }

    /**
     * Called after each accepted move in onMove.
     */
    var onCellMoveListener: OnCellMoveListener? = null
}
