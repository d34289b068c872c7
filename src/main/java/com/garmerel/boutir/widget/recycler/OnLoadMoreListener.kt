/*
 * Base listener type whose threshold BasicRecyclerView copies when the listener is registered.
 */
package com.garmerel.boutir.widget.recycler

interface OnLoadMoreListener {

    val threshold: Int
}
