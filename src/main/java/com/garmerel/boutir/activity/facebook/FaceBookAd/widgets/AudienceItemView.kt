/*
 * A title-and-body item view whose properties read and write the two inflated text views directly.
 * contentMaxLineCount sets a line limit on the body but reads back the body's current rendered
 * line count, so the setter and getter carry different meanings.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

class AudienceItemView : ConstraintLayout {

    /**
     * These getters run findViewById on each access and cache nothing.
     */
    val titleLabel: ThemeTextView
        get() = findViewById(R.id.titleTextView)
    val bodyTextLabel: ThemeTextView
        get() = findViewById(R.id.bodyTextView)

    var title: String
        get() = titleLabel.text.toString()
        set(value) {
            titleLabel.text = value
        }

    var content: String
        get() = bodyTextLabel.text.toString()
        set(value) {
            bodyTextLabel.text = value
        }

    // A non-positive value removes the line limit
    var contentMaxLineCount: Int
        get() = bodyTextLabel.lineCount
        set(value) {
            if (value > 0) {
                bodyTextLabel.maxLines = value
                bodyTextLabel.ellipsize = TextUtils.TruncateAt.END
            } else {
                bodyTextLabel.minLines = 0
                // Int.MAX_VALUE lets the body grow to its full text.
                bodyTextLabel.maxLines = Int.MAX_VALUE
            }
        }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.view_audience_item, this, true)
    }
}
