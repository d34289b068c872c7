/*
 * Shows category tree nodes in a drag-to-reorder list. Each row shows the node's name, its number
 * of direct children and its published plus unpublished product total. The row's delete button
 * reports its bound position through Callback.
 */
package com.garmerel.boutir.activity.product.category.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.utils.inject
import com.woxthebox.draglistview.DragItemAdapter

class CategoryReorderAdapter(list: List<CategoryTreeModel>,
                             private val layoutId: Int,
                             private val grabHandleId: Int,
                             val callback: Callback):
    DragItemAdapter<CategoryTreeModel, CategoryReorderAdapter.ViewHolder>() {

    interface Callback {
        fun deleteCategory(position: Int)
    }

    init {
        // The drag library keeps this list as mItemList, which binding and id lookups read by
        // position.
        setItemList(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val context: Context = holder.itemView.context

        val node = mItemList[position]

        holder.titleMessageView.text = node.value.name
        val count1 = node.children.size
        val count2 = node.value.publishedCount + node.value.unpublishedCount
        // The string's count1 and count2 keys are filled with the child count and the product
        // total. For example, 3 children with 5 published and 2 unpublished products gives "3" and
        // "7".
        holder.subMessageView.text = context.getString(R.string.TXT_Mutiple_Category_Sum_SubCategories_Products_Message).inject(hashMapOf("count1" to count1.toString(), "count2" to count2.toString()))

        holder.deleteBtnView.setOnClickListener {
            // Reports the position this row had when it was bound.
            callback.deleteCategory(position)
        }
    }

    /**
     * Ids come from the name's hash, so two categories with the same name get the same id.
     */
    override fun getUniqueItemId(position: Int): Long = mItemList[position].value.name.hashCode().toLong()

    /**
     * Passing false turns off long-press dragging, so a drag starts only from the view with
     * grabHandleId.
     */
    inner class ViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, grabHandleId, false) {
        var rootView: View = itemView.findViewById(R.id.rootView)
        var titleMessageView: TextView = itemView.findViewById(R.id.titleMessageView)
        var subMessageView: TextView = itemView.findViewById(R.id.subMessageView)
        var deleteBtnView: ImageView = itemView.findViewById(R.id.deleteBtnView)

    }
}
