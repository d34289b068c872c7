/*
 * A compound RelativeLayout that inflates its own country-chooser layout into itself when built
 * and exposes the title, option and arrow child views through getters.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.garmerel.boutir.R

class SignUpCountryChooserView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr){

    init {
        // Passing this with attachToRoot true makes this view the parent, so the getters below
        // find their ids only after init has run.
        LayoutInflater.from(context).inflate(R.layout.view_signup_country_chooser, this, true)
    }

    // Each getter calls findViewById on every access rather than caching the view.
    val selectTitleView: TextView
        get() = findViewById(R.id.selectCountryTitleView)

    val optionChangeView: TextView
        get() = findViewById(R.id.optionView)

    val arrowImageView: ImageView
        get() = findViewById(R.id.arrowView)
}
