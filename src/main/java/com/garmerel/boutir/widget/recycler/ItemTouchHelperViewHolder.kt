/*
 * Two hooks for a view holder's selected and cleared touch states.
 */
package com.garmerel.boutir.widget.recycler

interface ItemTouchHelperViewHolder {

    fun onItemSelected()

    fun onItemClear()
}
