/*
 * Fills a tip row with its category, title and optional summary, and colors the category with the
 * theme header text color on each bind.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.Tip
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.cell_tips.*

class HomePageTipCell(data: Tip) : SimpleCell<Tip>(data) {
    override fun getLayoutRes(): Int = R.layout.cell_tips

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.categoryView.text = item.category
        holder.categoryView.setTextColor(
            ColorUtils.shared.queryThemeHeaderTextColor(context)
        )
        holder.titleView.text = item.title
        // Visibility is set in both branches because the row view is reused. A null or empty
        // summary, such as "", hides the view with GONE, which frees its space, so only the
        // category and title show.
        if (item.summary.isNullOrEmpty()) {
            holder.summaryView.visibility = View.GONE
        } else {
            holder.summaryView.visibility = View.VISIBLE
            holder.summaryView.text = item.summary
        }
    }
}
