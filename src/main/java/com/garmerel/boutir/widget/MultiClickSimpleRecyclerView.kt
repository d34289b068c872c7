/*
 * Gives the same lift-while-idle touch callback to a SimpleRecyclerView: the callback fires and
 * the event is not passed to the parent class, while all other touches keep the parent's
 * behaviour.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.jaychang.srv.SimpleRecyclerView

class MultiClickSimpleRecyclerView : SimpleRecyclerView {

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
    if (e?.action == MotionEvent.ACTION_UP && scrollState == SCROLL_STATE_IDLE) {
      onTouchCallback?.invoke()
      return false
    }

    return super.onTouchEvent(e)
  }
}
