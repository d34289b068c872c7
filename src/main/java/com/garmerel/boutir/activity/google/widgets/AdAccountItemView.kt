/*
 * A ConstraintLayout row that inflates its own layout and exposes the title label, message label
 * and two icons through properties. Every getter and setter looks its child up by id on each
 * access, so no view references are cached and the children must exist before any property is
 * used. The message setter also shows or hides its label, the right icon goes through the shared
 * isHidden/setHidden helpers, and the left icon is switched between VISIBLE and GONE directly.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView
import androidx.constraintlayout.widget.ConstraintLayout

class AdAccountItemView : ConstraintLayout {

  /**
   * The shorter constructors chain to the three-argument one with null attributes and defStyleAttr
   * 0, so inflation runs once whichever constructor is used.
   */
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context,
      attrs,
      defStyleAttr
  ) {
    val inflater = LayoutInflater.from(context)
    // Attaching to this view makes the layout's children findable through this view's
    // findViewById, which every accessor below relies on.
    inflater.inflate(R.layout.view_ad_account_item, this, true)
  }

  fun getHintView() = findViewById<ThemeTextView>(R.id.titleLabel)
  fun getMessageView() = findViewById<ThemeTextView>(R.id.messageLabel)
  fun getRightImage() = findViewById<ThemeImageView>(R.id.rightIconImageView)
  fun getLeftImage() = findViewById<ThemeImageView>(R.id.leftIconImageView)

  var title: String
    get() = getHintView().text.toString()
    set(value) {
      getHintView().text = value
    }

  var message: String
    get() = getMessageView().text.toString()
    set(value) {
      getMessageView().text = value
      // Hide the message label when there is no message to show
      getMessageView().visibility = if (value.isEmpty()) GONE else VISIBLE
    }

  var isHiddenIcon: Boolean
    get() = getRightImage().isHidden()
    set(value) {
      getRightImage().setHidden(value)
    }

  var isVisibleLeftIcon: Boolean
    get() = getLeftImage().visibility == VISIBLE
    set(value) {
      getLeftImage().visibility = if (value) VISIBLE else GONE
    }
}
