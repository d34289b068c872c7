/*
 * Set on the touch callback; receives the from and to indexes of a moved cell.
 */
package com.garmerel.boutir.widget.recycler

interface OnCellMoveListener {
    fun onCellMoved(fromIndex: Int, toIndex: Int)
}
