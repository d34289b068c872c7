/*
 * Inflates a header layout into this ConstraintLayout and exposes its title text view and info
 * image. The title property reads and writes the text of the title view.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class HeaderInfoWidget : ConstraintLayout {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // attachToRoot is true, so the inflated children belong to this view, and the getters
        // below can find them by id.
        LayoutInflater.from(context).inflate(R.layout.widget_header_info, this, true)
    }

    /**
     * Each access runs findViewById again rather than caching the view.
     */
    val titleLabel: ThemeTextView
        get() = findViewById(R.id.titleTextView)

    val infoView: ThemeImageView
        get() = findViewById(R.id.infoButton)

    /**
     * Reads return the view's current text, so text set directly on titleLabel also shows up here.
     */
    var title: String
        get() = titleLabel.text.toString()
        set(value) {
            titleLabel.text = value
        }
}
