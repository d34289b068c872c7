/*
 * Traffic-sources card that inflates its layout into itself. It exposes a container and a text
 * view for each source (Facebook, Google, Instagram, direct and other), info buttons for direct
 * and other, and a view button. isHiddenAllContainerView passes the same flag to every source
 * container at once. Callers then fill the texts and can call setHidden with false on a single
 * container to show only some sources.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class StoreSourcesBaseViewWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : ThemeLinearLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_source_base_card_view, this, true)
    }

    /**
     * Each container getter runs findViewById on every read and returns the row that holds the
     * matching source text view.
     */
    val facebookContainerView get() = findViewById<LinearLayout>(R.id.storeSourcesFacebookBaseView)
    val facebookSourceTextView get() = findViewById<TextView>(R.id.storeSourcesFacebookTextView)
    val googleContainerView get() = findViewById<LinearLayout>(R.id.storeSourcesGoogleBaseView)
    val googleSourceTextView get() = findViewById<TextView>(R.id.storeSourcesGoogleTextView)
    val igContainerView get() = findViewById<LinearLayout>(R.id.storeSourcesIgBaseView)
    val igSourceTextView get() = findViewById<TextView>(R.id.storeSourcesIgTextView)
    val directContainerView get() = findViewById<LinearLayout>(R.id.storeSourcesDirectBaseView)
    val directSourceTextView get() = findViewById<TextView>(R.id.storeSourcesDirectTextView)
    val directInfoButton get() = findViewById<ThemeImageView>(R.id.storeSourcesDirectInfoButton)
    val otherContainerView get() = findViewById<LinearLayout>(R.id.storeSourcesOthersBaseView)
    val otherSourceTextView get() = findViewById<TextView>(R.id.storeSourcesOthersTextView)
    val otherInfoButton get() = findViewById<ThemeImageView>(R.id.storeSourcesOthersInfoButton)
    val viewButton get() = findViewById<ThemeTextView>(R.id.storeSourcesBlogButton)

    /**
     * Called with no argument it passes true to setHidden on all five containers. Calling it with
     * false passes false to all of them instead.
     */
    fun isHiddenAllContainerView(isHidden: Boolean = true) {
        facebookContainerView.setHidden(isHidden)
        googleContainerView.setHidden(isHidden)
        igContainerView.setHidden(isHidden)
        directContainerView.setHidden(isHidden)
        otherContainerView.setHidden(isHidden)
    }

}
