/*
 * Offset paging: limit is the step added to the offset before each call.
 */
package com.garmerel.boutir.widget.recycler

interface OnLoadMoreOffsetListener {

    val limit: Int

    fun onLoadMore(offset: Int, limit: Int)
}
