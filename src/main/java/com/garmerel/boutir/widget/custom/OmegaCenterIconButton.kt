package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button whose left drawable sits next to its text, the two centred together, instead of at
 * the button's left edge.
 */
class OmegaCenterIconButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val drawable = compoundDrawables[0] ?: return
        val textWidth = paint.measureText(text?.toString() ?: "")
        val contentWidth = drawable.intrinsicWidth + compoundDrawablePadding + textWidth
        // Equal padding on both sides pushes icon and text to the middle together.
        val side = ((width - contentWidth) / 2).toInt().coerceAtLeast(0)
        if (paddingLeft != side || paddingRight != side) {
            setPadding(side, paddingTop, side, paddingBottom)
        }
    }
}
