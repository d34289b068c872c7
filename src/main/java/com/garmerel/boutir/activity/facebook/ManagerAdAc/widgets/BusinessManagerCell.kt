/*
 * Renders one FacebookBusinessModel as a row of a SimpleRecyclerView list. The business name goes
 * into the title. A selection indicator is shown or removed according to the flag fixed when the
 * cell is built. For enterprise users the indicator is first tinted with the theme's primary
 * colour.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.extensions.LayoutContainer

class BusinessManagerCell(data: FacebookBusinessModel, private val isSelected: Boolean) :
    SimpleCell<FacebookBusinessModel>(data) {

    override fun getLayoutRes() = R.layout.cell_select_item

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        // The holder is cast to LayoutContainer to reach its containerView; a holder of any other
        // type would throw ClassCastException here.
        val container = holder as LayoutContainer
        (container.containerView!!.findViewById(R.id.tv_title) as TextView).text = item.businessName
        // SRC_IN keeps the icon's alpha shape but paints it entirely in the primary colour; other
        // users keep the drawable's own colours.
        if (App.me.isEnterpriseUser()) {
            (container.containerView!!.findViewById(R.id.selectView) as ImageView).colorFilter =
                PorterDuffColorFilter(
                    ColorUtils.shared.queryThemePrimaryColor(context),
                    PorterDuff.Mode.SRC_IN
                )
        }
        // GONE rather than INVISIBLE, so an unselected row keeps no space for the indicator.
        if (isSelected)
            (container.containerView!!.findViewById(R.id.selectView) as ImageView).visibility = View.VISIBLE
        else
            (container.containerView!!.findViewById(R.id.selectView) as ImageView).visibility = View.GONE
    }
}
