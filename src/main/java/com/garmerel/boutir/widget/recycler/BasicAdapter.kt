/*
 * Holds the ordered cells a RecyclerView shows, plus a list of distinct cells used as view-type
 * prototypes. getItemViewType maps a position to its cell's index in cellTypes, and
 * onCreateViewHolder asks that prototype to build the holder. Drag and swipe callbacks reorder or
 * remove cells and notify the view.
 */
package com.garmerel.boutir.widget.recycler

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaychang.srv.behavior.OnStartDragListener
import java.util.Collections

data class BasicAdapter(
        val dragStartListener: OnStartDragListener? = null
) : RecyclerView.Adapter<BasicViewHolder>(), ItemTouchHelperAdapter {

    private val cells = mutableListOf<BasicCell>()
    private val cellTypes = mutableListOf<BasicCell>()

    override fun getItemCount(): Int {
        return cells.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicViewHolder {
        return cellTypes[viewType].onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: BasicViewHolder, position: Int) {
        // Returns false so the touch is not consumed; a press starting here asks the listener, if
        // any, to begin dragging this holder.
        val listener = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                dragStartListener?.onStartDrag(holder)
            }
            false
        }
        cells[position].onBindViewHolder(holder, position, listener)
    }

    // The view type is the index of the cell's entry in cellTypes
    override fun getItemViewType(position: Int): Int {
        // indexOf compares with equals, so cells equal to one another share one view type and one
        // prototype.
        return cellTypes.indexOf(cells[position])
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Swaps the two entries rather than shifting those between, e.g. from 0 to 2 in [A,B,C]
        // gives [C,B,A].
        Collections.swap(cells, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onItemDismiss(position: Int) {
        cells.removeAt(position)
        notifyItemRemoved(position)
    }

    internal fun addCell(cell: BasicCell) {
        addCell(cell, cells.size)
    }

    internal fun addCell(cell: BasicCell, index: Int) {
        cells.add(index, cell)
        // Only the first of equal cells becomes the prototype; removeCell and clear never shrink
        // cellTypes, so type indexes stay stable.
        if (!cellTypes.contains(cell)) {
            cellTypes.add(cell)
        }
    }

    internal fun getAllCells(): List<BasicCell> {
        return cells
    }

    internal fun removeCell(cell: BasicCell) {
        cells.remove(cell)
    }

    internal fun removeCell(index: Int): BasicCell {
        return cells.removeAt(index)
    }

    internal fun getCell(pos: Int): BasicCell {
        return cells[pos]
    }

    internal fun clear() {
        cells.clear()
    }

}
