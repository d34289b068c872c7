/*
 * A collapsible section with a header (title, count, add, filter and expand arrow) above a
 * SimpleRecyclerView of category or product cells. The constructor inflates the layout, tints the
 * icons with theme colors, and wires the arrow to collapse or expand the list and the add icon to
 * the Callback. Callers fill the list through setSubDataList, which maps each model to a cell
 * type, and set the empty placeholder through setEmptyText. The getters hand out header views so
 * hosts can attach their own listeners or styling.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.cell.CategoryProductNewCell
import com.garmerel.boutir.activity.product.category.cell.MultipleCategoryCell
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.view_sub_category_manager.view.*

class SubCategoryManagerView: LinearLayout {

    // This is a hook for the header's add icon; the view only forwards the click and changes none
    // of its own state.
    interface Callback {
        fun addButtonAction()
    }

    // Null until a host sets it, so add clicks before then are dropped by the safe call below.
    var callback: Callback? = null
    // True while the list is collapsed. It starts false, matching the arrow's initial 180 degree
    // rotation.
    var hideRecyclerView = false

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_sub_category_manager, this, true)

        // Only enterprise users get the theme-tinted add icon and divider; other users keep the
        // layout's own colors.
        if (App.me.isEnterpriseUser()) {
            // color for addView
            addView.setColorFilter(PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                PorterDuff.Mode.SRC_IN
            ))

            this.spaceLineView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(context))
        }
        // color for filterView
        filterView.setColorFilter(PorterDuffColorFilter(
            ColorUtils.shared.queryThemePrimaryColor(context),
            PorterDuff.Mode.SRC_IN
        ))

        // color for arrow view
        arrowView.setColorFilter(PorterDuffColorFilter(
            ColorUtils.shared.queryThemePrimaryColor(context),
            PorterDuff.Mode.SRC_IN
        ))
        // The 180 degree rotation marks the expanded state, and the click handler turns it back to
        // 0 when collapsing.
        arrowView.animate().rotation(180.0f).start()

        // register arrow button
        arrowView.setOnClickListener {
            // Each click flips the flag. For example, false becomes true, the arrow rotates to 0,
            // and the list becomes GONE so the section shrinks to its header.
            hideRecyclerView = !hideRecyclerView
            arrowView.animate().rotation(if (hideRecyclerView) 0.0f else 180.0f).start()
            recyclerView.visibility = if (hideRecyclerView) GONE else View.VISIBLE
        }

        addView.setOnClickListener {
            this.callback?.addButtonAction()
        }
    }

    // This does the same as assigning callback directly and replaces any earlier callback.
    fun setSubCategoryManagerCallback(callback: Callback) {
        this.callback = callback
    }

    fun setTitle(title: String) {
        this.titleView.text = title

    }

    // A new placeholder is built on every call and shown at once; setSubDataList hides it again
    // when it gets non-empty data.
    fun setEmptyText(text: String) {
        val view = SubCateEmptyTextView(this.context)
        view.setText(text)
        this.recyclerView.setEmptyStateView(view)
        this.recyclerView.showEmptyStateView()

    }

    fun setCount(count: Int) {
        this.countView.text = count.toString()
        // A count of zero hides the badge instead of showing 0.
        this.countView.visibility = if (count == 0) View.GONE else View.VISIBLE
    }

    // With isCleanAll false, new cells are appended after the existing ones. Items that are
    // neither CategoryTreeModel nor SubCateProductModel are skipped, so a non-empty list of other
    // types still hides the placeholder but adds nothing.
    fun <T> setSubDataList(data: List<T>, isCleanAll: Boolean = true, callback: SimpleCellInterface) {
        if (isCleanAll) {
            this.recyclerView.removeAllCells()

        }

        if (data.isNotEmpty()) {
            this.recyclerView.hideEmptyStateView()
            val cellTypeList: MutableList<SimpleCell<*, *>> = ArrayList()
            data.forEach {
                when (it) {
                    is CategoryTreeModel -> {
                        cellTypeList.add(MultipleCategoryCell(it, callback))
                    }
                    is SubCateProductModel -> {
                        val cell = CategoryProductNewCell(it,callback)
                        // Product cells in this section show their action controls.
                        cell.isShowActionView = true
                        cellTypeList.add(cell)
                    }
                }

            }

            // All mapped cells are added in one batch after the loop.
            this.recyclerView.addCells(cellTypeList)
        } else {
            // Empty data shows the placeholder; with isCleanAll false, earlier cells are kept
            // alongside it.
            this.recyclerView.showEmptyStateView()
        }

    }

    // Each getter looks its view up by id on every call, giving hosts direct access to header
    // controls.
    fun getTitleView(): TextView {
        return this.findViewById(R.id.titleView)
    }

    fun getAddView(): ImageView {
        return this.findViewById(R.id.addView)
    }

    fun getFilterView(): ImageView {
        return this.findViewById(R.id.filterView)
    }

    fun getExpandView(): ImageView {
        return this.findViewById(R.id.arrowView)
    }

    fun getHeaderActionView(): LinearLayout {
        return this.findViewById(R.id.headerActionView)
    }

    fun getRecycleView(): SimpleRecyclerView {
        return this.findViewById(R.id.recyclerView)
    }

    fun getSpaceLineView(): View {
        // The !! throws if the inflated layout has no spaceLineView.
        return this.findViewById(R.id.spaceLineView)!!
    }

}
