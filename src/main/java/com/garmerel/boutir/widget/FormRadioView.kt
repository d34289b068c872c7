/*
 * Form row built around one radio button, with an optional info button and description text. The
 * check and visibility properties read back from the child views, so they reflect changes made
 * straight on those views.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

class FormRadioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The setter keeps the field in step, but the getter always asks the radio button.
     */
    var isCheck: Boolean = false
        get() = radioView.isChecked
        set(value) {
            field = value
            radioView.isChecked = value
        }

    val radioView: AppCompatRadioButton
    val radioInfoView: AppCompatImageButton
    val radioDescView: ThemeTextView

    /**
     * The field default is not applied to the view; until the setter runs, visibility comes from
     * the layout.
     */
    var isHiddenInfo: Boolean = true
        get() = radioInfoView.visibility == View.GONE
        set(value) {
            field = value
            radioInfoView.visibility = if (value) View.GONE else View.VISIBLE
        }

    var isHiddenDesc: Boolean = true
        get() = radioDescView.visibility == View.GONE
        set(value) {
            field = value
            radioDescView.visibility = if (value) View.GONE else View.VISIBLE
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_form_radio, this, true)
        // Clears any checked state and text from the layout before the references are stored.
        findViewById<AppCompatRadioButton>(R.id.radioSingle).isChecked = false
        findViewById<AppCompatRadioButton>(R.id.radioSingle).text = ""
        findViewById<ThemeTextView>(R.id.singleDescView).text = ""
        radioView = findViewById(R.id.radioSingle)
        radioInfoView = findViewById(R.id.singleInfoButton)
        radioDescView = findViewById(R.id.singleDescView)
    }

}
