/*
 * Shows an add row whose label is the string resource id held as the cell's item, tints the add
 * icon with the theme's primary color, and reports taps on the row through addItemCallBack.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.cell_setting_add_item.*

class SettingAddItemViewCell(data: Int) :
    SimpleCell<Int>(data) {
    var addItemCallBack: (() -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_add_item
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.viewTextView.text = context.getString(item)

        // SRC_IN keeps the icon's shape and alpha but replaces its pixels with the color from
        // ColorUtils, so the icon follows the theme.
        holder.addView.colorFilter = PorterDuffColorFilter(
            ColorUtils.shared.queryThemePrimaryColor(context),
            PorterDuff.Mode.SRC_IN
        )

        holder.addItemContainerView.setOnClickListener {
            addItemCallBack?.invoke()
        }
    }
}
