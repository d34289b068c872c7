/*
 * Composite radio row that wraps a radio button, an info icon and a description text inflated into
 * this ConstraintLayout. Its properties forward straight to those child views, so reading one
 * reflects the child's current state. setDisableStatue changes both the enabled flag and the text
 * colour together.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class WidgetRadioButton : ConstraintLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_radio_button, this, true)
    }

    /**
     * Each getter looks up its child again by id, which works because inflation attaches the
     * children to this layout.
     */
    val radioView: AppCompatRadioButton
        get() = findViewById(R.id.radioButton)

    val infoView: ThemeImageView
        get() = findViewById(R.id.infoButton)

    val descTitleView: ThemeTextView
        get() = findViewById(R.id.descTextView)
    

    var radioTitle: String
        get() = radioView.text.toString()
        set(value) {
            radioView.text = value
        }

    /**
     * This forwards to the isHidden extension on the info icon.
     */
    var isHiddenInfo: Boolean
        get() = infoView.isHidden
        set(value) {
            infoView.isHidden = value
        }

    var subTitle: String
        get() = descTitleView.text.toString()
        set(value) {
            descTitleView.text = value
        }

    /**
     * The checked state belongs to the inner radio button, not to this container.
     */
    var isChecked: Boolean
        get() = radioView.isChecked
        set(value) {
            radioView.isChecked = value
        }

    /**
     * textColor is a colour resource id that is resolved through ColorUtils. The colour is applied
     * whatever isEnabled is, so re-enabling with the default argument still leaves the text grey.
     * Callers must pass a different resource to change it.
     */
    fun setDisableStatue(isEnabled: Boolean, textColor: Int = R.color.Color_Grey_97) {
        radioView.isEnabled = isEnabled
        radioView.setTextColor(ColorUtils.shared.getColor(context, textColor))
    }
}
