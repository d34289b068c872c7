/*
 * Combines a country-code button, a number input, a collapsible container and an underline into
 * one phone-number field inflated from a layout. Every view is looked up by id on each access
 * instead of being cached, so the getters and setters always act on the current inflated children.
 * Color methods take color resource ids, resolve them through ColorUtils where a color int is
 * needed and apply them to both the button and the input. Construction sets the placeholder color
 * before any caller can, so a later setPlaceholderColor call replaces it.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setCursorDrawableRes

class PhoneNumberWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attrs, defStyleAttrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_phone_number, this, true)
        setPlaceholderColor(R.color.COLOR_White_70)
    }

    /**
     * The country code is whatever text the button currently shows. After setCountryCode(null) it
     * reads back as an empty string, because a TextView stores null text as empty.
     */
    fun getCountryCode(): String {
        return changeValueButton.text.toString()
    }

    fun setCountryCode(value: String?) {
        changeValueButton.text = value
    }

    fun getInputText(): String {
        return inputTextView.text.toString()
    }

    fun setInputText(value: String?) {
        inputTextView.setText(value)
    }

    /**
     * Reports only the container's own visibility flag, so it can be true while the whole widget
     * is hidden.
     */
    fun isVisibleChangeDataView(): Boolean {
        val container = findViewById<LinearLayout>(R.id.changeDataLayout)
        return container.visibility == View.VISIBLE
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the container also gives up its layout space.
     */
    fun setVisibleChangeDataView(show: Boolean) {
        val container = findViewById<LinearLayout>(R.id.changeDataLayout)
        container.visibility = if (show) View.VISIBLE else View.GONE
    }

    val changeValueButton: AppCompatButton
        get() = findViewById(R.id.selectButton)

    val inputTextView: EditText
        get() = findViewById(R.id.bodyTextView)

    fun setArrowColor(colorResId: Int) {
        changeValueButton.setFilterColor(context, colorResId)
    }

   // Takes a color resource id and applies it to the underline view
   override fun setBackgroundColor(colorResId: Int) {
       val container = findViewById<LinearLayout>(R.id.lineLayout)
       container.setBackgroundResource(colorResId)
    }

    /**
     * Only the exact id R.color.COLOR_White selects the white cursor drawable. Any other id, even
     * one that resolves to the same white, takes the colored cursor branch.
     */
    fun setTextColor(colorResId: Int) {
        val themeColor = ColorUtils.shared.getColor(context, colorResId)
        changeValueButton.setTextColor(themeColor)
        inputTextView.setTextColor(themeColor)

        if(colorResId == R.color.COLOR_White){
            inputTextView.setCursorDrawableRes(
                themeColor,
                R.drawable.edit_text_cursor_white
            )
        }else{
            inputTextView.setCursorDrawableRes(
                themeColor,
                R.drawable.edit_text_cursor_color
            )
        }
    }

    fun setPlaceholderColor(colorResId: Int) {
        val themeColor = ColorUtils.shared.getColor(context, colorResId)
        changeValueButton.setHintTextColor(themeColor)
        inputTextView.setHintTextColor(themeColor)
    }

    /**
     * This is an overload, not the View isEnabled property, so the widget's own enabled state is
     * untouched. Only the two children change, and disabled children are dimmed to a quarter
     * opacity.
     */
    fun isEnabled(isEnable: Boolean){
        changeValueButton.isEnabled = isEnable

        changeValueButton.alpha = if(isEnable) 1.0f else 0.25f
        inputTextView.isEnabled = isEnable
        inputTextView.alpha = if(isEnable) 1.0f else 0.25f
    }

    /**
     * The same drawable resource is set on both children, so each gets its own copy as a
     * background.
     */
    fun setBorderDrawable(resId : Int){
        changeValueButton.setBackgroundResource(resId)
        inputTextView.setBackgroundResource(resId)
    }

}
