/*
 * A placeholder view that inflates its own layout and holds the text SubCategoryManagerView shows
 * when its list has no cells.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.view_subcate_empty_text.view.*

class SubCateEmptyTextView: LinearLayout {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_subcate_empty_text, this, true)
    }

    fun setText(text: String) {
        // emptyTextView comes from the synthetic import of the layout inflated in the constructor,
        // so it resolves only after construction.
        this.emptyTextView.setText(text)
    }

}
