/*
 * Shows one page model as a list row, with its display name as the title and a select marker that
 * is visible only when the cell was created with isSelected true. Selection is fixed for each cell
 * instance, so changing it means building a new cell.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_select_item.view.*

class PageCell(
    data: FacebookPageModel,
    private val isSelected: Boolean
) : SimpleCell<FacebookPageModel>(data) {

    override fun getLayoutRes(): Int = R.layout.cell_select_item

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        val h = holder as LayoutContainer
        h.containerView!!.tv_title.text = item.displayName

        if (App.me.isEnterpriseUser()) {
            // SRC_IN keeps the marker drawable's shape and paints it entirely in the theme primary
            // color.
            h.containerView!!.selectView.colorFilter = PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                PorterDuff.Mode.SRC_IN
            )
        }

        // Both branches set visibility explicitly, so a reused view never keeps the state from an
        // earlier bind.
        if (isSelected) {
            h.containerView!!.selectView.visibility = View.VISIBLE
        } else {
            h.containerView!!.selectView.visibility = View.GONE
        }
    }
}
