/*
 * Sales summary card that inflates its layout into itself. It exposes the revenue, total-sales and
 * pending-cart text views and the info and view buttons for the caller to fill and wire. The card
 * holds no data or listeners of its own.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class SalesCardViewWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : ThemeLinearLayout(context, attrs, defStyle) {
    /**
     * The shorter constructors pass a null AttributeSet and a zero default style to the primary
     * constructor.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_sales_card_view, this, true)
    }

    /**
     * Each getter runs findViewById on every read.
     */
    val salesRevenueView get() = findViewById<TextView>(R.id.tv_sales_revenue)
    val storeTotalSalesView get() = findViewById<TextView>(R.id.storeTotalSalesTitleView)
    val storePendingCartsView get() = findViewById<TextView>(R.id.storePendingCartsTitleView)
    val infoButton get() = findViewById<ThemeImageView>(R.id.storePendingCartsInfoButton)
    val viewButton get() = findViewById<ThemeTextView>(R.id.storePendingCartsButton)

}
