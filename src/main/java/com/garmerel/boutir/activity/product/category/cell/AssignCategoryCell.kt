/*
 * Binds one category tree node into a selectable list row. The row shows the node's name, its
 * direct child count and its published plus unpublished product total. The selection icon is
 * picked from isEnabled and the node's isSelected flag, and the drill-down arrow is shown or
 * hidden. Row taps go to callback.goSubCategory and taps on the selection icon go to
 * callback.didSelectedCategory, both with the cell's item.
 */
package com.garmerel.boutir.activity.product.category.cell

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import kotlinx.android.extensions.LayoutContainer

class AssignCategoryCell(data: CategoryTreeModel,
                         val callback: AssignCategoryCellCallBak): SimpleCell<CategoryTreeModel>(data) {

    override fun getLayoutRes(): Int = R.layout.cell_assign_category

    /**
     * When true, the selection icon is the oval whatever the node's isSelected flag, and no tint
     * is applied.
     */
    var isEnabled = false
    /**
     * Only read for nodes that are not the all node; the all node never shows the arrow.
     */
    var isShowArrowImage = true

    interface AssignCategoryCellCallBak {
        fun didSelectedCategory(node: CategoryTreeModel)
        fun goSubCategory(node: CategoryTreeModel)
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val data = item

        (holder as LayoutContainer).containerView!!.let {
            it.findViewById<TextView>(R.id.titleMessageView).text = data.value.name
        }

        val count1 = data.children.size
        val count2 = data.value.publishedCount + data.value.unpublishedCount
        (holder as LayoutContainer).containerView!!.let {
            if (isEnabled) {
                it.findViewById<ImageView>(R.id.selectView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_svg_oval))
            } else {
                if (data.isSelected) {
                    it.findViewById<ImageView>(R.id.selectView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.as_ic_select))
                } else {
                    it.findViewById<ImageView>(R.id.selectView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bc_btn_choice_blank))
                }

                // Enterprise users get the selection icon tinted with the theme's primary color,
                // and SRC_IN keeps the icon's shape while replacing its colors.
                if (App.me.isEnterpriseUser()) {
                    it.findViewById<ImageView>(R.id.selectView).setColorFilter(
                        PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(context),
                            PorterDuff.Mode.SRC_IN)
                    )
                }
            }
        }

        (holder as LayoutContainer).containerView!!.let {
            // The count1 and count2 keys get the child count and the product total. For example, 2
            // children with 4 published and 1 unpublished products gives "2" and "5".
            it.findViewById<TextView>(R.id.subMessageView).text = context.getString(R.string.TXT_Mutiple_Category_Sum_SubCategories_Products_Message).inject(hashMapOf("count1" to count1.toString(), "count2" to count2.toString()))
        }

        (holder as LayoutContainer).containerView!!.let {
            if (data.isAllNode) {
                it.findViewById<ImageView>(R.id.arrowImageView).visibility = View.GONE
            } else {
                it.findViewById<ImageView>(R.id.arrowImageView).visibility = if (isShowArrowImage) View.VISIBLE else View.GONE
            }
        }

        holder.itemView.setOnClickListener {
            // The listener reads item when tapped, so it reports the cell's data at tap time.
            callback.goSubCategory(item)
        }

        (holder as LayoutContainer).containerView!!.let {
            it.findViewById<ImageView>(R.id.selectView).setOnClickListener {
                callback.didSelectedCategory(item)
            }
        }
    }

}
