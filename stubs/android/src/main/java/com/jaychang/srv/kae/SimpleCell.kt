// Stand-in for SimpleRecyclerView's Kotlin add-on (com.jaychang.srv.kae): a cell whose holder is a
// LayoutContainer, so cells reach their row's views through kotlinx.android.synthetic.
package com.jaychang.srv.kae

import android.view.View
import android.view.ViewGroup

abstract class SimpleCell<T>(item: T) : com.jaychang.srv.SimpleCell<T, SimpleViewHolder>(item) {

    override fun onCreateViewHolder(parent: ViewGroup, cellView: View): SimpleViewHolder = SimpleViewHolder(cellView)
}
