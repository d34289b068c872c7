/*
 * Shows the cell's string as a header and colors it with the theme header text color, queried from
 * the context on each bind.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.cell_text_header.*

class HomePageTextHeaderCell(data: String) : SimpleCell<String>(data) {
    override fun getLayoutRes(): Int = R.layout.cell_text_header

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.rootView.text = item
        // Uses the same color query as the tip cell's category, so headers and categories match.
        holder.rootView.setTextColor(
            ColorUtils.shared.queryThemeHeaderTextColor(context)
        )
    }
}
