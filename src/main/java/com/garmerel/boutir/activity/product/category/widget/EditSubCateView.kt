/*
 * A compound row view that inflates its own layout into itself and exposes setters for a title and
 * an optional count label.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.garmerel.boutir.R

class EditSubCateView: LinearLayout {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        // Passing true attaches the inflated layout under this LinearLayout, so findViewById on
        // this can reach titleView and countView.
        LayoutInflater.from(context).inflate(R.layout.view_edit_sub_category, this, true)
    }

    fun setText(text: String) {
        this.findViewById<TextView>(R.id.titleView)!!.setText(text)
    }

    fun setCount(text: String, isVisibility: Boolean) {
        this.findViewById<TextView>(R.id.countView)!!.setText(text)
        // A false flag makes the count GONE, so it takes no space, though its text is still set.
        this.findViewById<TextView>(R.id.countView)!!.visibility = if (isVisibility) VISIBLE else GONE
    }

}
