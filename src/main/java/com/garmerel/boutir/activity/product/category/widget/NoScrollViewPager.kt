/*
 * A ViewPager whose paging can be switched off with isScroll. When it is off, the pager neither
 * steals touches from its children nor pages on touches it receives itself.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NoScrollViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    var isScroll = true

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isScroll) {
            super.onInterceptTouchEvent(ev)
        } else false

    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true consumes the event without passing it to ViewPager, so no drag or page
        // change starts.
        return if (isScroll) {
            super.onTouchEvent(ev)
        } else true
    }
}
