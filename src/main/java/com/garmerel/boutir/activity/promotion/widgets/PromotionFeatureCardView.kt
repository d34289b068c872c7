/*
 * Compound card view that inflates its own layout into itself and exposes the children through
 * getter properties. Construction inflates the layout once. After that, callers use the getters to
 * set text, images, visibility or click handlers on the title, description, buttons, unread dot
 * and settings row. The class holds no state beyond the inflated children.
 */
package com.garmerel.boutir.activity.promotion.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class PromotionFeatureCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ThemeLinearLayout(context, attrs, defStyleAttr) {

    init {
        // Attaching to this makes the inflated children descendants of the card, which every
        // findViewById getter below relies on.
        LayoutInflater.from(context)
            .inflate(
                R.layout.widget_promotion_feature_card_view,
                this,
                true
            )
    }

    /**
     * Each getter searches the view tree on every access rather than caching. An id missing from
     * the layout fails when the getter is read, not at construction.
     */
    val titleView: ThemeTextView get() = findViewById(R.id.title)
    val descView: ThemeTextView get() = findViewById(R.id.descText)
    val rightTopImageView: ImageView get() = findViewById(R.id.rightTopImage)
    val createView: Button get() = findViewById(R.id.createButton)
    val viewButtonView: FrameLayout get() = findViewById(R.id.viewButtonContainer)
    val viewText: TextView get() = findViewById(R.id.viewTextView)
    val unreadDotImageView: ImageView get() = findViewById(R.id.unreadDotView)
    val managerContainer: ConstraintLayout get() = findViewById(R.id.managerContainerView)
    val settingImage: ThemeImageView get() = findViewById(R.id.settingImageView)
    val settingTitleLabel: ThemeTextView get() = findViewById(R.id.settingLabel)
    val settingArrowImageView: ThemeImageView get() = findViewById(R.id.arrowImageView)
    val settingReviewLabel: ThemeTextView get() = findViewById(R.id.reviewLabel)

}
