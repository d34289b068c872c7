/*
 * Page paging: receives page numbers starting at 1 and rising by one per call.
 */
package com.garmerel.boutir.widget.recycler

interface OnLoadMorePageListener : OnLoadMoreListener {

    fun onLoadMore(page: Int)
}
