/*
 * Wraps a ready-made View as a cell, such as the empty cell; its holder reuses that same view
 * instance, and binding does nothing.
 */
package com.garmerel.boutir.widget.recycler

import android.view.View
import android.view.ViewGroup

internal data class InternalCell(val view: View) : BasicCell() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicViewHolder {
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BasicViewHolder, position: Int, touchListener: View.OnTouchListener) {}

    private class ViewHolder(itemView: View) : BasicViewHolder(itemView)
}
