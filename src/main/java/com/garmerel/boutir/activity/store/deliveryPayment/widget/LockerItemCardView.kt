/*
 * A row view for one locker option with a title, a subtitle, an info button, a toggle switch, an
 * info container and a bottom divider, all inflated into this layout. Child accessors are computed
 * getters that look the view up on each access, so the view holds no references of its own.
 * isEnableView disables the info button and the switch and dims the title, while callers wire
 * behavior through the exposed children.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class LockerItemCardView : ThemeLinearLayout {

    /**
     * A slot callers can attach anything to; this class never reads it.
     */
    var viewHolder: Any? = null

    /**
     * The constructors chain to the three-argument one, so the layout is inflated exactly once
     * whether the view comes from code or XML.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // attachToRoot true adds the layout's views directly as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.widget_locker_item_card_view, this, true)
    }

    /**
     * Looked up again on every access, so keep the result in a local when using it several times.
     */
    val titleView: ThemeTextView
        get() = findViewById<ThemeTextView>(R.id.titleTextView)

    val infoView: ThemeImageView
        get() = findViewById<ThemeImageView>(R.id.infoButton)

    val toggleSwitchView: SwitchMaterial
        get() = findViewById<SwitchMaterial>(R.id.toggleView)

    val subTitleView: ThemeTextView
        get() = findViewById<ThemeTextView>(R.id.subTitleTextView)

    val infoContainerView: ThemeLinearLayout
        get() = findViewById<ThemeLinearLayout>(R.id.lockerInfoView)

    /**
     * Delegates both ways to the isHidden extension on the divider, so it always reflects that
     * view's current state.
     */
    var isHiddenLineView: Boolean
        get() {
            return findViewById<View>(R.id.bottomLineView).isHidden
        }

        set(value) {
            findViewById<View>(R.id.bottomLineView).isHidden = value
        }

    /**
     * Only the title is faded, to 30% opacity; the subtitle and info container stay unchanged.
     * Enabling restores full opacity.
     */
    fun isEnableView(isEnable: Boolean) {
        infoView.isEnabled = isEnable
        toggleSwitchView.isEnabled = isEnable

        if (!isEnable) {
            titleView.alpha = 0.3f
        } else {
            titleView.alpha = 1f
        }
    }
}
