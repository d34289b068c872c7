/*
 * Binds a generic order-detail row. Its content depends on the model's action type and on the
 * runtime type of subContent, which may be a string resource id, a literal string, a drawable
 * resource id or an image URL. Each bind first clears the title, the content and the icon, because
 * a recycled holder keeps the values it last showed. A null subContent marks a section header: the
 * body is hidden and the row takes the theme section color instead of white.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellActionType
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_order_detail_default.*

class OrderDetailDefaultCell(data: OrderCellLayoutModel) : SimpleCell<OrderCellLayoutModel>(data) {
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val layoutContainer = holder as LayoutContainer
        layoutContainer.cellTitleView.text = ""
        layoutContainer.cellContentView.text = ""
        layoutContainer.cellIconImageView.visibility = View.GONE
        val cellModel = item
        if (cellModel.hasBottomLine) {
            layoutContainer.bottomLine.visibility = View.VISIBLE
        } else {
            layoutContainer.bottomLine.visibility = View.GONE
        }
        if (cellModel.subContent == null) {
            layoutContainer.cellBodyLayout.visibility = View.GONE
            layoutContainer.cellLayout.setBackgroundColor(ContextCompat.getColor(context, ColorUtils.shared.getThemeOrderDetailSectionColor()))
        }else {
            layoutContainer.cellBodyLayout.visibility = View.VISIBLE
            layoutContainer.cellLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.COLOR_White))
        }
        if (cellModel.actionType == OrderCellActionType.Copy) { // copy
            layoutContainer.cellContentView.visibility = View.VISIBLE
            layoutContainer.cellIconImageView.visibility = View.GONE
            // For Copy, an Int is read as a string resource id, with -1 meaning no text, and any
            // other type leaves the content blank.
            if (cellModel.subContent is Int) {
                val contentId=cellModel.subContent as Int
                if (contentId!=-1){
                    layoutContainer.cellContentView.text = context.getString(cellModel.subContent as Int)
                }
            } else if (cellModel.subContent is String) {
                layoutContainer.cellContentView.text = cellModel.subContent as String
            }
        } else if (cellModel.actionType == OrderCellActionType.Image || cellModel.actionType == OrderCellActionType.Sources) { // image
            layoutContainer.cellContentView.visibility = View.GONE
            layoutContainer.cellIconImageView.visibility = View.VISIBLE
            // Image and Sources take subContent as a drawable resource id.
            layoutContainer.cellIconImageView.setImageResource(cellModel.subContent as Int)
        } else if (cellModel.actionType == OrderCellActionType.OpenAndImage) { // open & image
            layoutContainer.cellContentView.visibility = View.GONE
            layoutContainer.cellIconImageView.visibility = View.VISIBLE
            // OpenAndImage loads a string subContent through ImageUtils as a thumbnail.
            if (cellModel.subContent is String) {
                ImageUtils.load(cellModel.subContent as String, layoutContainer.cellIconImageView, ImageUtils.ImageType.thumbnail)
            }
        } else { // open
            // Every other action type sets its text the same way as Copy, but it also blanks the
            // content explicitly for any type other than Int or String.
            if (item.subContent is Int) {
                val subContentId=cellModel.subContent as Int
                if (subContentId!=-1){
                    layoutContainer.cellContentView.text = context.getString(subContentId)
                }
            } else if (item.subContent is String) {
                layoutContainer.cellContentView.text = item.subContent as String
            } else {
                layoutContainer.cellContentView.text = ""
            }
        }
        // The title is a string resource id, and values of -1 or lower leave it empty as cleared
        // above.
        if (cellModel.title>-1){
            layoutContainer.cellTitleView.text = context.getString(cellModel.title)
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_order_detail_default
}
