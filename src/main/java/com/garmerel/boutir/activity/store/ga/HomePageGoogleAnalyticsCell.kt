/*
 * Recycler cell for the home page's Google Analytics entry. Its item carries no data, so binding
 * only wires the two click callbacks and, for enterprise users, applies theme colors.
 */
package com.garmerel.boutir.activity.store.ga

import android.content.Context
import android.widget.FrameLayout

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

import kotlin.Unit

import kotlinx.android.synthetic.main.cell_view_google_analytics.view.*

class HomePageGoogleAnalyticsCell(item: Unit) : SimpleCell<Unit>(item) {

    //
    // * Callbacks
    //

    var onCellClicked: (() -> Unit)? = null
    // Callbacks are read when a click happens, not at bind time, so they can be assigned after
    // binding.
    var onEditButtonClicked: (() -> Unit)? = null

    //
    // * Overrides
    //

    override fun getLayoutRes() = R.layout.cell_view_google_analytics

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.viewGaLayout.setOnClickListener { onCellClicked?.invoke() }
        holder.containerView.editButton.setOnClickListener { onEditButtonClicked?.invoke() }

        // color for enterprise
        if(App.me.isEnterpriseUser()) {
            // Theme colors are applied only for enterprise users; other users keep the layout's
            // own colors.
            holder.containerView.findViewById<FrameLayout>(R.id.background).setBackgroundColor(ColorUtils.shared.queryThemeLightColor(context))
            holder.containerView.editButton.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))

            holder.containerView.ga_title.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
        }
    }
}
