/*
 * Card view for a promotion that inflates its own layout and fills an icon, title, description and
 * action button from a PromotionCardModel. setData chooses each part's visibility from the model
 * and stores the button URL. The click listener attached at construction later passes that stored
 * URL to didTapCallback. Child views are looked up by ID each time they are read.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.PromotionCardModel
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class BottomPromotionCardView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : ThemeLinearLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Stays empty until setData gets a model with a button, and taps are ignored while it is
     * empty. A later model without a button hides the button but leaves this value unchanged.
     */
    private var actionUrl = ""

    var didTapCallback: ((url: String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_promotion_card_view, this, true)

        // The listener is attached once and reads actionUrl at tap time, so setData can change the
        // target without registering again.
        actionButton.setOnClickListener {
            if (actionUrl.isNotEmpty()) {
                didTapCallback?.invoke(actionUrl)
            }
        }
    }

    fun setData(cardModel: PromotionCardModel) {
        // An empty icon URL collapses the icon and starts no image load. Otherwise the icon is
        // shown and loaded with isCircle = true.
        if (cardModel.iconUrl.isEmpty()) {
            isVisibleIcon = false
        } else {
            isVisibleIcon = true
            ImageUtils.load(cardModel.iconUrl, iconView, isCircle = true)
        }

        titleLabel.text = cardModel.title
        descriptionLabel.text = cardModel.description
        // The description text is always assigned, but the view collapses when the text is empty.
        isVisibleDescription = cardModel.description.isNotEmpty()

        val btnModel = cardModel.button
        // For example, a button model with text "Go" and url "u" shows "Go", and the next tap
        // calls didTapCallback("u").
        if (btnModel == null) {
            isVisibleButton = false
        } else {
            isVisibleButton = true
            actionButton.text = btnModel.text
            actionUrl = btnModel.url
        }
    }

    val iconView get() = findViewById<ThemeImageView>(R.id.iconImageView)
    val titleLabel get() = findViewById<ThemeTextView>(R.id.titleTextView)
    val descriptionLabel get() = findViewById<ThemeTextView>(R.id.descriptionTextView)
    val actionButton get() = findViewById<ThemeTextView>(R.id.detailButton)

    /**
     * Each visibility setter maps true to VISIBLE and false to GONE, so hidden parts take no
     * space. The getter returns false for both INVISIBLE and GONE.
     */
    var isVisibleIcon
        get() = iconView.visibility == View.VISIBLE
        set(value) {
            iconView.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isVisibleTitle
        get() = titleLabel.visibility == View.VISIBLE
        set(value) {
            titleLabel.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isVisibleDescription
        get() = descriptionLabel.visibility == View.VISIBLE
        set(value) {
            descriptionLabel.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isVisibleButton
        get() = actionButton.visibility == View.VISIBLE
        set(value) {
            actionButton.visibility = if (value) View.VISIBLE else View.GONE
        }

}
