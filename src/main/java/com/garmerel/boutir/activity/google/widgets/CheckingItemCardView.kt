/*
 * A LinearLayout card that inflates its own layout with left and right images, a title and a
 * detail label, and lets callers toggle, fill and tint them. Every accessor finds its child by id
 * on each call, so the inflation in the constructor has to happen first. A free-form obj field
 * lets a caller keep an arbitrary value alongside the card.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class CheckingItemCardView : LinearLayout {

  /**
   * Never read inside this class, so whatever a caller stores here is only handed back to callers.
   */
  var obj: Any? = null

  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context,
      attrs,
      defStyleAttr
  ) {
    val inflater = LayoutInflater.from(context)
    // Attaching to this card makes its children reachable through the by-id lookups that every
    // accessor uses.
    inflater.inflate(R.layout.view_check_item_card, this, true)
  }

  fun getLeftImage() = findViewById<ThemeImageView>(R.id.leftImageView)

  fun getRightImage() = findViewById<ThemeImageView>(R.id.rightImageView)

  fun getTitleView() = findViewById<ThemeTextView>(R.id.titleLabel)

  fun getDetailView() = findViewById<ThemeTextView>(R.id.detailLabel)

  /**
   * These hidden-flag properties repeat the lookups of the getter methods above instead of calling
   * them, so a changed id must be updated in both places.
   */
  var isHiddenTitle: Boolean
    get() = findViewById<ThemeTextView>(R.id.titleLabel).isHidden()
    set(value) {
      findViewById<ThemeTextView>(R.id.titleLabel).setHidden(value)
    }

  var isHiddenDetail: Boolean
    get() = findViewById<ThemeTextView>(R.id.detailLabel).isHidden()
    set(value) {
      findViewById<ThemeTextView>(R.id.detailLabel).setHidden(value)
    }

  var isHiddenRightImage: Boolean
    get() = findViewById<ThemeImageView>(R.id.rightImageView).isHidden()
    set(value) {
      findViewById<ThemeImageView>(R.id.rightImageView).setHidden(value)
    }

  /**
   * The color string is parsed with Color.parseColor, which throws IllegalArgumentException for
   * text it cannot read; calling with no argument applies the light grey default.
   */
  fun setCardBackgroundColor(colorStr: String = "#f9f9f9") {
    // The tint goes to the inner CardView with id cardView, not to this LinearLayout.
    findViewById<CardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(colorStr))
  }
  fun setLeftImage(imgId: Int) {
    // imgId is a drawable resource id handed straight to setImageResource.
    findViewById<ThemeImageView>(R.id.leftImageView).setImageResource(imgId)
  }
  fun setRightImage(imgId: Int) {
    findViewById<ThemeImageView>(R.id.rightImageView).setImageResource(imgId)
  }
}
