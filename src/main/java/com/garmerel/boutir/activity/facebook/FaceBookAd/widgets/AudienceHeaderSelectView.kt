/*
 * A header row that shows a title, an optional info button and a right-hand image marking selected
 * or unselected. The constructor inflates the layout into this view, binds the image once and
 * routes info taps to infoCallback. The title and isHiddenInfo properties look up their child
 * views on every access. Callers switch the indicator icon with onChangeStates.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class AudienceHeaderSelectView : ConstraintLayout {

    /**
     * Bound once in the constructor after inflation, so it is valid for the view's whole life.
     */
    val rightImageView: ThemeImageView
    /**
     * Called when the info button is tapped; while it is null, taps do nothing.
     */
    var infoCallback: (() -> Unit)? = null

    var title: String?
        get() = findViewById<ThemeTextView>(R.id.titleTextView).text.toString()
        set(value) {
            findViewById<ThemeTextView>(R.id.titleTextView).text = value
        }

    /**
     * True hides the button with GONE, so it takes no space. The getter reports true only for
     * GONE, so an INVISIBLE button reads as false.
     */
    var isHiddenInfo: Boolean
        get() {
            return findViewById<ThemeImageView>(R.id.infoButton).visibility == View.GONE
        }
        set(value) {
            findViewById<ThemeImageView>(R.id.infoButton).visibility =
                if (value) View.GONE else View.VISIBLE
        }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Must run before the lookups below, because the child views exist only after inflation
        // into this view.
        LayoutInflater.from(context).inflate(R.layout.view_audience_header_select, this, true)

        // The callback is read at tap time, so it can be assigned or replaced after construction.
        findViewById<ThemeImageView>(R.id.infoButton).setOnClickListener {
            infoCallback?.invoke()
        }
        rightImageView = findViewById(R.id.selectedImageView)
    }

    /**
     * True shows the selected icon and false shows the blank choice icon.
     */
    fun onChangeStates(isSelected: Boolean) {
        if (isSelected) {
            rightImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.as_ic_select))
            // Enterprise users get the selection icon tinted with the theme colour
            if (App.me.isEnterpriseUser()) {
                rightImageView.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN)
            }
        } else {
            rightImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bc_btn_choice_blank))
        }
    }
}
