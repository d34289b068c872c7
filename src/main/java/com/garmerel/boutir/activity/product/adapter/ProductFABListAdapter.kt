/*
 * Shows a drag-sortable list of rows for the FAB entries, built on the DragListView library's
 * DragItemAdapter. Each item's cellTypeIndex picks the row type: 0 gives a title row and any other
 * value gives an "add" button row. Taps on rows, delete icons and the add button are passed to the
 * Callback. The reorder handle and delete icon appear only while isReorder is true, and they
 * change when a row is next bound.
 */
package com.garmerel.boutir.activity.product.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.garmerel.boutir.R
import com.garmerel.boutir.model.CellTypeModel
import com.garmerel.boutir.utils.ColorUtils
import com.woxthebox.draglistview.DragItemAdapter

class ProductFABListAdapter(
    list: List<CellTypeModel>,
    private val layoutIds: Pair<Int, Int>,
    private val grabHandleId: Int,
    val callback: Callback
) : DragItemAdapter<CellTypeModel, ProductFABListAdapter.BaseViewHolder>() {

    /**
     * Changing this value does not rebind any rows. Rows already on screen keep their handle and
     * delete visibility until they are bound again.
     */
    var isReorder = false
        private set

    init {
        // Assigning itemList hands the list to DragItemAdapter's setter, which stores it as
        // mItemList. getItemViewType and getUniqueItemId then read mItemList.
        itemList = list
    }


    fun setReorderState(state: Boolean) {
        this.isReorder = state
    }

    override fun getItemViewType(position: Int): Int {
        // The item's cellTypeIndex becomes the view type that onCreateViewHolder branches on.
        return mItemList[position].cellTypeIndex
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Only 0 inflates the first layout. Any other type, such as 1 or 5, inflates the second
        // layout as an AddFabViewHolder.
        return if (viewType == 0) {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    layoutIds.first,
                    parent,
                    false
                )
            view.let {
                ViewHolder(view)
            }

        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                layoutIds.second,
                parent,
                false
            )
            view.let {
                AddFabViewHolder(view)
            }

        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The super call lets DragItemAdapter bind its own state, such as the drag handle and item
        // id, before the row contents are set.
        super.onBindViewHolder(holder, position)
        val itemView = holder.itemView
        val context = itemView.context
        when (holder) {
            is AddFabViewHolder -> {
                holder.addNewFAB.text =
                    context.getString(R.string.TXT_PRODUCT_Product_FAB_add)
                val gradientDrawable = GradientDrawable()
                // 设置圆角半径
                gradientDrawable.cornerRadius = 80F
                // 设置背景颜色
                gradientDrawable.setColor(ColorUtils.shared.queryThemePrimaryColor(context))
                holder.addNewFAB.background = gradientDrawable
                holder.addNewFAB.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        callback.addNewFab()
                    }
                })
            }
            is ViewHolder -> {
                // For type 0 items, data must be a String, or this cast throws ClassCastException.
                holder.titleMessageView.text = itemList[position].data as String
                holder.reOrderButton.visibility = (if (isReorder) View.VISIBLE else View.GONE)
                holder.deleteBtnView.visibility = (if (isReorder) View.VISIBLE else View.GONE)
                holder.deleteBtnView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View){
                        // The position is captured when the row is bound, so the callback gets the
                        // index the row had at that time.
                        callback.deleteFab(position)
                    }
                })

                holder.rootView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View){
                        callback.didSelectItem(position)
                    }
                })
            }
        }

    }

    override fun getUniqueItemId(position: Int): Long {
        // The stable id comes from the item's hashCode. DragItemAdapter uses it to follow an item
        // while it is dragged.
        return mItemList[position].hashCode().toLong()
    }

    open inner class BaseViewHolder(itemView: View) :
        DragItemAdapter.ViewHolder(itemView, grabHandleId, false)

    inner class AddFabViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var rootView: View = itemView.findViewById(R.id.rootView)
        var addNewFAB: TextView = itemView.findViewById(R.id.listBtn)
        var reOrderButton: AppCompatImageView = itemView.findViewById(R.id.reOrderButton)
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var rootView: View = itemView.findViewById(R.id.rootView)
        var titleMessageView: TextView = itemView.findViewById(R.id.titleMessageView)
        var deleteBtnView: ImageView = itemView.findViewById(R.id.deleteBtnView)
        var reOrderButton: AppCompatImageView = itemView.findViewById(R.id.reOrderButton)
    }

    /**
     * Implemented by the screen that owns the list. Positions are adapter indices at bind time.
     */
    interface Callback {
        fun addNewFab()
        fun deleteFab(position: Int)
        fun didSelectItem(position: Int)
    }
}
