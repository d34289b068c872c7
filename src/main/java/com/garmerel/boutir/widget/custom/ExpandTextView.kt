package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text that folds to a few lines. setText tells through the callback, once the text is laid
 * out, whether it is now expanded, collapsed, or short enough that there is nothing to fold
 * (onLoss); setChanged switches between expanded and collapsed.
 */
class ExpandTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface Callback {
        fun onExpand()
        fun onCollapse()
        fun onLoss()
    }

    /** Lines shown while collapsed. */
    var collapsedLines = 3

    private var callback: Callback? = null
    private var isExpand = false

    fun setText(text: String?, isExpand: Boolean, callback: Callback) {
        this.callback = callback
        this.isExpand = isExpand
        maxLines = Int.MAX_VALUE
        setText(text)
        post { applyState() }
    }

    fun setChanged(isExpand: Boolean) {
        this.isExpand = isExpand
        maxLines = Int.MAX_VALUE
        post { applyState() }
    }

    private fun applyState() {
        // lineCount is read with no line limit, so it is the full text's count.
        if (lineCount <= collapsedLines) {
            callback?.onLoss()
        } else if (isExpand) {
            maxLines = Int.MAX_VALUE
            callback?.onExpand()
        } else {
            maxLines = collapsedLines
            callback?.onCollapse()
        }
    }
}
