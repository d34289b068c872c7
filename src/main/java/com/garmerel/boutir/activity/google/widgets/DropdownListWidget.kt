/*
 * A ConstraintLayout dropdown row that inflates its own layout with a title, a subtitle and an
 * arrow image. Title and subtitle hint are read and written through the labels found by id each
 * time. Turning user interaction off both disables this view and removes the arrow, so the arrow
 * doubles as the sign that the row can be used.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class DropdownListWidget : ConstraintLayout {

  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context,
      attrs,
      defStyleAttr
  ) {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.view_drop_down_list, this, true)

    // The arrow is animated to 90 degrees as soon as the widget is built, so it starts turned
    // rather than in the orientation the layout gives it.
    findViewById<ThemeImageView>(R.id.arrowImageView).animate().rotation(90f).start()
  }

  fun getTitleView() = findViewById<ThemeTextView>(R.id.titleLabel)

  fun getSubTitleView() = findViewById<ThemeTextView>(R.id.subTitleLabel)

  fun getImageView() = findViewById<ThemeImageView>(R.id.arrowImageView)

  var title: String?
    get() = findViewById<ThemeTextView>(R.id.titleLabel).text as String?
    set(value) {
      findViewById<ThemeTextView>(R.id.titleLabel).text = value
    }

  /**
   * This works on the subtitle's hint, not its text, so it only shows while the subtitle label has
   * no text.
   */
  var hint: String?
    get() = findViewById<ThemeTextView>(R.id.subTitleLabel).hint as String?
    set(value) {
      findViewById<ThemeTextView>(R.id.subTitleLabel).hint = value
    }

  var isHiddenSubTitle: Boolean
    get() = getSubTitleView().isHidden()
    set(value) {
      getSubTitleView().setHidden(value)
    }

  var isUserInteractionEnable: Boolean
    get() = isEnabled
    set(value) {
      // setEnabled on a ViewGroup does not pass down to its children, so only this view's own
      // enabled state changes here.
      isEnabled = value
      // GONE rather than INVISIBLE lets the arrow's space collapse while interaction is off.
      getImageView().visibility = if (value) View.VISIBLE else View.GONE
    }

  fun setBackgroundDrawable(drawableRes: Int){
    // The background goes to the inner view with id dropdownRootView, so this widget's own
    // background is left as it is.
    findViewById<ConstraintLayout>(R.id.dropdownRootView).setBackgroundResource(drawableRes)
  }

}
