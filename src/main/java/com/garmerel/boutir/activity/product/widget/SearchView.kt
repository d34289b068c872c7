package com.garmerel.boutir.activity.product.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import com.garmerel.boutir.R

/**
 * The search bar of the search screens: a text field that the screen reads through editTextView.
 */
class SearchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val editTextView: EditText

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_view, this, true)
        editTextView = findViewById(R.id.editTextView)
    }
}
