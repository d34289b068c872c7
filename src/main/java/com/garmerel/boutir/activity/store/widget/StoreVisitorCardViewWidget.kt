/*
 * Inflates a visitor card layout into this themed LinearLayout and exposes its child views through
 * getters. Each getter runs findViewById on every access instead of caching, so callers always get
 * whatever view currently has that id.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class StoreVisitorCardViewWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ThemeLinearLayout(context, attrs, defStyleAttr) {

    /*
     * init
     */
    init {
        // Passing this as parent with attachToRoot true makes the layout's views children of the
        // widget, which is what lets the getters below find them by id.
        LayoutInflater.from(context).inflate(R.layout.widget_visitor_card_view, this, true)
    }

    /*
     * view
     */
    val titleView: TextView
        get() = findViewById(R.id.tv_total_visitors)
    /**
     * This reads storeTotalVisitorsTitleView, while titleView reads tv_total_visitors, so use the
     * ids rather than the property names to tell which text a caller sets.
     */
    val totalCountView: TextView
        get() = findViewById(R.id.storeTotalVisitorsTitleView)
    val topProductImageView: ImageView
        get() = findViewById(R.id.storeTopProductImageView)
    val topProductViewsTextView: TextView
        get() = findViewById(R.id.storeTopProductViewsTextView)
    /**
     * These two are themed widget types, so the layout must declare ThemeImageView and
     * ThemeTextView under these ids or the cast fails.
     */
    val infoButton: ThemeImageView
        get() = findViewById(R.id.storeTopProductInfoButton)
    val viewButton: ThemeTextView
        get() = findViewById(R.id.storePopularProductsButton)


}
