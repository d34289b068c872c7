/*
 * Subclasses create and bind their own view holder, receiving the adapter's drag-start touch
 * listener.
 */
package com.garmerel.boutir.widget.recycler

import android.view.View
import android.view.ViewGroup

abstract class BasicCell() {

    var spanSize = 1

    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicViewHolder

    abstract fun onBindViewHolder(holder: BasicViewHolder, position: Int, onTouchListener: View.OnTouchListener)

}
