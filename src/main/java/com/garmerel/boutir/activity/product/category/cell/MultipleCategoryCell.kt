/*
 * Binds a category tree node as a row showing its name and a message built from its number of
 * child categories and products; tapping the row gives the node itself to the callback.
 */
package com.garmerel.boutir.activity.product.category.cell

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_multiple_category.*

class MultipleCategoryCell(data: CategoryTreeModel, val callback: SimpleCellInterface?) : SimpleCell<CategoryTreeModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_multiple_category
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, any: Any?) {
        holder.titleMessageView.text = this.item.value.name
        val count: Int = this.item.children.size
        // count1 counts only direct children, while count2 adds published and unpublished
        // products, for example 4 + 2 gives 6.
        val sum: Int = this.item.value.publishedCount + this.item.value.unpublishedCount
        holder.subMessageView.text = context.getString(R.string.TXT_Mutiple_Category_Sum_SubCategories_Products_Message)
            .inject( hashMapOf("count1" to count.toString(), "count2" to sum.toString()) )
        holder.itemView.setOnClickListener {
            callback?.callback( this.item )
        }
    }
}
