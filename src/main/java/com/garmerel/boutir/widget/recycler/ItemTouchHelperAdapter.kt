/*
 * Adapter-side callbacks that SimpleItemTouchHelperCallback uses for moved and dismissed items.
 */
package com.garmerel.boutir.widget.recycler

interface ItemTouchHelperAdapter {

    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
