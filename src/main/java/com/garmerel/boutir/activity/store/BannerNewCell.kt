/*
 * Binds a store banner's image into a list cell, sizing the image height from the paired integer
 * by account type, and marks the cell when selected. setSelected only stores a flag, which
 * onBindViewHolder applies on the next bind. For enterprise users the selection mark is tinted
 * with the theme's primary color.
 */
package com.garmerel.boutir.activity.store

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.StoreBanner
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.cell_banner.view.*

class BannerNewCell(data: Pair<StoreBanner, Int>) : SimpleCell<Pair<StoreBanner, Int>>(data) {

    private var isSelected = false

    override fun getLayoutRes(): Int {
        return R.layout.cell_banner
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        updateSelectViewVisibility(holder)
        val account = App.me.account
        if (account != null && !account.isPaidUser) {
            // Integer division: with item.second 1032, the height is (1032 - 32) / 4 = 250.
            holder.containerView.image_view.layoutParams.height = (item.second - 32) / 4
        } else {
            // A null account also lands here. Division runs before multiplication, so 1032 gives
            // 1000 / 5 * 2 = 400, and any remainder is dropped before doubling.
            holder.containerView.image_view.layoutParams.height = (item.second - 32) / 5 * 2
        }
        val image = item.first.imageUrl
        ImageUtils.load(image, holder.containerView.image_view, ImageUtils.ImageType.raw)

        if (App.me.isEnterpriseUser()) {
            try {
                holder.containerView.select_view.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.as_ic_select))
                holder.containerView.select_view.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN)
            } catch (ex: Exception) {
                Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
            }

        }
    }

    private fun updateSelectViewVisibility(holder: SimpleViewHolder) {

        if (isSelected) {
            holder.itemView.alpha = 0.9f
            holder.containerView.select_view.visibility = View.VISIBLE
        } else {
            holder.itemView.alpha = 1.0f
            holder.containerView.select_view.visibility = View.GONE
        }

    }

    // Does not redraw the cell. The new state is seen only when the cell is bound again.
    fun setSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }
}
