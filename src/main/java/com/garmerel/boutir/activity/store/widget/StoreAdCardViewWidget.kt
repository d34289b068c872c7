/*
 * Ad ROI summary card that inflates its layout into itself and exposes its title, ROI and
 * running-ad views and its view button for the caller to fill.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class StoreAdCardViewWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ThemeLinearLayout(context, attrs, defStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_ads_card_view, this, true)
    }

    val titleView get() = findViewById<TextView>(R.id.ad_ROI_title_TextView)
    val storeAdRoiView get() = findViewById<TextView>(R.id.storeAdRoiTitleView)
    val adRunningCountView get() = findViewById<TextView>(R.id.adRunningTitleView)
    val adRunningView get() = findViewById<TextView>(R.id.ad_running)
    val viewButton get() = findViewById<ThemeTextView>(R.id.ad_ROI_View_Button)

    /**
     * Replaces the layout's title with the Google Ad ROI overview string. Without this call the
     * title keeps whatever the layout sets.
     */
    fun setUpGoogleAdCard() {
        titleView.text = context.getString(R.string.TXT_SSM_Google_Ad_Roi_Overview)
    }
}
