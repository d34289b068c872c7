/*
 * Shows one option row in a common bottom sheet list, built on SimpleCell and ActionItemModel.
 * onBindViewHolder first resets the icon, the check mark and the title, because rows are reused.
 * It then applies the model: the icon comes from a resource id or a network image, followed by the
 * name, the alignment and any colour overrides. The colour for a selected row is chosen last, so
 * it takes precedence over the normal text colour.
 */
package com.garmerel.boutir.widget.commonBottomSheet

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.setHidden
import kotlinx.android.extensions.LayoutContainer

/**
 * textAlignment is passed straight to the title's TextView.textAlignment; it defaults to 0.
 */
class ActionItemCell(data: ActionItemModel, val textAlignment: Int = 0) : SimpleCell<ActionItemModel>(data) {

    /**
     * Overwritten on every bind, so it holds the position most recently bound, not the selected
     * one.
     */
    var didSelectedIndex = 0

    override fun getLayoutRes(): Int {
        return R.layout.cell_common_bottom_sheet_item
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val holder = (holder as SimpleViewHolder)
        val iconView = holder.containerView.findViewById<ImageView>(R.id.iconView)
        iconView.setHidden(true)

        val selectView = holder.containerView.findViewById<ImageView>(R.id.selectView)
        selectView.setHidden(!item.isSelected)

        val tv_title = holder.containerView.findViewById<TextView>(R.id.tv_title)
        // Clearing the title and its colour keeps a reused row from showing the previous item's
        // values.
        tv_title.text = ""
        holder.containerView.findViewById<TextView>(R.id.tv_title).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))

        this.didSelectedIndex = position

        // An Int iconName is a drawable resource. A String iconName is loaded as an image only
        // when isNetwork is true; otherwise the icon is hidden.
        if (item.iconName == null) {
            holder.containerView.findViewById<ImageView>(R.id.iconView).visibility = View.GONE
        } else {
            holder.containerView.findViewById<ImageView>(R.id.iconView).visibility = View.VISIBLE
            if (item.iconName is Int) {
                holder.containerView.findViewById<ImageView>(R.id.iconView).setImageResource(item.iconName as Int)
            } else if (item.iconName is String) {
                if (item.isNetwork) {
                    val imageView = holder.containerView.findViewById<ImageView>(R.id.iconView)
                    ImageUtils.load(item.iconName as String, imageView, ImageUtils.ImageType.rawNoTransform,  true)
                } else {
                    holder.containerView.findViewById<ImageView>(R.id.iconView).visibility = View.GONE
                }
            }
        }
        holder.containerView.findViewById<TextView>(R.id.tv_title).text = item.name
        holder.containerView.findViewById<TextView>(R.id.tv_title).textAlignment = textAlignment
        // textColor is a colour resource id. The value 0xFFFFFFFF means no override, so the main
        // blue set above stays.
        if (item.textColor != 0xFFFFFFFF.toInt()) {
            holder.containerView.findViewById<TextView>(R.id.tv_title).setTextColor(ColorUtils.shared.getColor(context, item.textColor))
        }

        // For a selected row, selectedTextColor wins. Without it, the theme primary colour applies
        // if isUseDefaultSelectColor is set; otherwise the colour chosen earlier stays.
        if (item.isSelected) {
            if (item.selectedTextColor != 0xFFFFFFFF.toInt()) {
                holder.containerView.findViewById<TextView>(R.id.tv_title).setTextColor(ColorUtils.shared.getColor(context, item.selectedTextColor))
            } else {
                if (item.isUseDefaultSelectColor) {
                    holder.containerView.findViewById<TextView>(R.id.tv_title).setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                }
            }
        }

    }
}
