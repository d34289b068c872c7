// Stand-in for SimpleRecyclerView's Kotlin add-on (com.jaychang.srv.kae): a row holder that is a
// LayoutContainer over the row's view.
package com.jaychang.srv.kae

import android.view.View
import kotlinx.android.extensions.LayoutContainer

open class SimpleViewHolder(override val containerView: View) :
    com.jaychang.srv.SimpleViewHolder(containerView), LayoutContainer
