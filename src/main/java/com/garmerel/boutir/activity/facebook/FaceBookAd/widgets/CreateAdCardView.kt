/*
 * A card with a title, a description and an action label with an image, inflated into this
 * LinearLayout. Each exposed view is looked up by id on every access, and the string properties
 * only forward to those views' text. The one-argument constructor delegates to the two-argument
 * one, which passes a zero style attribute to the three-argument constructor that performs the
 * inflation.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class CreateAdCardView : LinearLayout {

    /**
     * Each of these accessors calls findViewById every time. They find their views only after the
     * constructor's inflate, and they hold no reference.
     */
    val titleLabel: ThemeTextView
        get() = findViewById(R.id.titleView)
    val descriptionLabel: ThemeTextView
        get() = findViewById(R.id.descriptionView)
    val actionControl: ThemeLinearLayout
        get() = findViewById(R.id.actionControlView)
    val actionLabel: ThemeTextView
        get() = findViewById(R.id.selectView)
    val actionImageView: ThemeImageView
        get() = findViewById(R.id.arrowImageView)

    /**
     * The text is not stored here, so a change made directly through titleLabel shows up in this
     * getter.
     */
    var title: String
        get() = titleLabel.text.toString()
        set(title) {
            titleLabel.text = title
        }

    var description: String
        get() = descriptionLabel.text.toString()
        set(description) {
            descriptionLabel.text = description
        }

    var actionTitle: String
        get() = actionLabel.text.toString()
        set(actionTitle) {
            actionLabel.text = actionTitle
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ){
        // Inflation with attach set to true adds the layout's children under this view, so the
        // lookups above resolve against them.
        LayoutInflater.from(context).inflate(R.layout.widget_create_ad_card, this, true)
    }
}
