/*
 * Binds one row of a filter list whose item is a header String, a ProductFilterItemModel or a
 * CategoryTreeModel. Each bind first hides both icons and whitens the background. It then applies
 * header styling (light theme background, header text color) or selection styling taken from the
 * model's isSelected. The owner sets isHeader, isShowArrowImage and resideFilterTitle on the cell,
 * and every bind reads them again. A non-empty resideFilterTitle overrides the computed title, and
 * the arrow flag swaps the check for the arrow icon.
 */
package com.garmerel.boutir.activity.product.cell

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.models.ProductFilterItemModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.cell_common_filter.view.*

/**
 * 共用的filter cell
 */

class ProductFilterCell(data:Any): SimpleCell<Any>(data) {

    // When true, the item must be a String, or the cast in the header branch throws.
    var isHeader = false    //是否header cell

    var isShowArrowImage = false // 是否显示右边箭头

    var resideFilterTitle = "" // 直接显示filter item的title, 不取值

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // Both icons are hidden on every bind so a recycled view does not keep the last row's
        // check or arrow.
        holder.containerView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
        holder.containerView.findViewById<ImageView>(R.id.arrowImageView).visibility = View.GONE

        // Only enterprise users get the primary-color tint on the check. For other users the image
        // keeps whatever tint it already has.
        if (App.me.isEnterpriseUser()) {
            holder.containerView.findViewById<ImageView>(R.id.selectedImageView).setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN))
        }

        //首先将cell背景色为白色
        holder.containerView.filterRootView.setBackgroundResource(R.color.COLOR_White)

        // These defaults apply to any item type not matched below, which shows an empty,
        // unselected title.
        var title = ""
        var isSelect = false

        if (isHeader) {
            title = item as String
            holder.containerView.filterRootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
            holder.containerView.filterTitleTextView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
        }else {

            // Both model types supply the same two values, read from different fields.
            if (item is ProductFilterItemModel){
                isSelect = (item as ProductFilterItemModel).isSelected
                title = (item as ProductFilterItemModel).name
            }else if (item is CategoryTreeModel) {
                isSelect = (item as CategoryTreeModel).isSelected
                title = (item as CategoryTreeModel).value.name
            }

            // 选中
            if (isSelect) {
                holder.containerView.filterTitleTextView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                holder.containerView.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                holder.containerView.selectedImageView.setVisibility(View.VISIBLE)
            } else {
                // The unselected branch leaves the check hidden by the reset at the start of the
                // bind.
                holder.containerView.filterTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))
                holder.containerView.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }

        holder.containerView.filterTitleTextView.text = title

        // For example, resideFilterTitle "All" shows "All" whatever the item's name is.
        if (resideFilterTitle.isNotEmpty()) {
            holder.containerView.filterTitleTextView.text = resideFilterTitle
        }

        // The arrow wins over the check: a selected row shows only the arrow when this flag is
        // set.
        if (isShowArrowImage) {
            holder.containerView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
            holder.containerView.findViewById<ImageView>(R.id.arrowImageView).visibility = View.VISIBLE
        }



    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_common_filter
    }
}
