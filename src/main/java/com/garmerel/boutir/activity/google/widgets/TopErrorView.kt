/*
 * Error banner that inflates its layout into this themed LinearLayout, then styles the detail
 * button and message in white. The icon, message and button are looked up by id each time their
 * getters are read, so the constructor can use them only after inflation.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class TopErrorView : ThemeLinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_top_error_view, this, true)
        // This must follow the inflate call, because doneButton resolves through findViewById. The
        // shape gets eight equal 2f values and white for both the colour value and the colour
        // resource arguments.
        doneButton.setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f), ColorUtils.shared.getColor(context, R.color.COLOR_White), R.color.COLOR_White )
        // The message starts white. Later setTextColor calls can override it.
        message.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_White))
    }
    
    val iconImage: ThemeImageView
        get() = findViewById(R.id.iconImageView)

    val message: ThemeTextView
        get() = findViewById(R.id.messageView)
    
    val doneButton: ThemeBackgroundTextView
        get() = findViewById(R.id.detailButton)
}
