/*
 * A compound input field that inflates widget_edit_field into itself and then fills the inner
 * TextInputLayout and TextInputEditText from the view's XML attributes. Both child getters look
 * their view up on every access, so they work only after the inflate in init. switchTheme applies
 * the theme colours again after construction.
 */
package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHintColor

class ThemeEditFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val inputLayout: TextInputLayout
        get() = this.findViewById(R.id.inputContainer)

    val inputTextField: TextInputEditText
        get() = this.findViewById(R.id.inputTextView)


    init {
        // Attaching to this view makes the inflated children findable, and it has to come before
        // initAttrs, which reads them.
        LayoutInflater.from(context).inflate(R.layout.widget_edit_field, this, true)
        initAttrs(context, attrs, defStyleAttr)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray =
            context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ThemeEditFieldView,
                defStyleAttr,
                0
            )

        // android:hint goes to the edit text, while the custom title attribute becomes the
        // layout's floating label.
        inputTextField.hint = typedArray.getString(R.styleable.ThemeEditFieldView_android_hint)
        // Without a textColor attribute the text takes the main blue text colour.
        inputTextField.setTextColor(typedArray.getColor(R.styleable.ThemeEditFieldView_android_textColor,
                ColorUtils.shared.queryMainBlueTextColor(context)
            )
        )
        inputTextField.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            typedArray.getDimensionPixelSize(R.styleable.ThemeEditFieldView_android_textSize,
                16
            ).toFloat()
        )
        inputLayout.hint = typedArray.getString(R.styleable.ThemeEditFieldView_title)
    }

    /**
     * Overrides any XML textColor with the main blue text colour and sets the label colour to the
     * theme's header text colour.
     */
    fun switchTheme() {
        inputLayout.setHintColor(ColorUtils.shared.getThemeHeaderText())
        inputTextField.setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))
    }
}
