/*
 * Turns a finger lift while the list is not scrolling into a callback. On that event the list
 * skips its own handling; every other touch goes to normal RecyclerView handling.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class MultiClickRecyclerView : RecyclerView {

    var onTouchCallback: (() -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?, defStyle: Int
    ) : super(context, attrs, defStyle)

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // A null event fails this check and goes to super. A lift that ends a drag or fling is
        // passed through because the scroll state is not idle.
        if (e?.action == MotionEvent.ACTION_UP && scrollState == SCROLL_STATE_IDLE) {
            onTouchCallback?.invoke()
            return false
        }

        return super.onTouchEvent(e)
    }
}
