/*
 * Builds and shows a Material bottom sheet dialog with an optional title, a list of action rows
 * and an optional cancel button. create does all the work in one pass: it inflates and binds the
 * views, forces the sheet open fully, turns each ActionItemModel into an ActionItemCell, then
 * shows the dialog. Tapping a row passes that cell's didSelectedIndex to the callback and closes
 * the sheet. The cancel button only closes it. Each call replaces the stored dialog and views.
 */
package com.garmerel.boutir.widget.commonBottomSheet

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setOnShakeProofClickListener

class CommonBottomSheet {

    private var context: Context? = null
    /**
     * Reading this before create throws UninitializedPropertyAccessException. The row listeners
     * read it at click time.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var containerView: SimpleRecyclerView? = null
    private var titleView: TextView? = null
    private var cancelBtnView: TextView? = null

    fun create(
        context: Context,
        pageList: List<ActionItemModel>,
        title:String = "",
        showCancel:Boolean  = false,
        callback: ((Int) -> Unit)
    ) {
        this.context = context

        // Copied into a separate list, so later changes to the caller's list don't change the
        // rows.
        val pages: ArrayList<ActionItemModel> = ArrayList()
        pages.addAll(pageList)

        // This must be assigned before createItemView, because the row listeners dismiss it.
        bottomSheetDialog = BottomSheetDialog(context)

        // A null parent is used because setContentView attaches the view itself.
        @SuppressLint("InflateParams")
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_commont_page, null)
        bottomSheetDialog.setContentView(view)
        titleView = view.findViewById(R.id.titleView)
        containerView = view.findViewById(R.id.containerView)
        cancelBtnView = view.findViewById(R.id.cancelBtnView)

        titleView?.text = title
        // With the default empty title, the title view is hidden.
        titleView?.isVisible = title.count() > 0
        // design_bottom_sheet is the Material library's id for the sheet frame. Setting it to
        // expanded opens the sheet fully instead of at its peek height.
        val bottomSheetView =
            bottomSheetDialog.findViewById(R.id.design_bottom_sheet) as FrameLayout?
        bottomSheetView?.let {
            val sheetBehavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from(it)
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // An empty list adds no cells, but the dialog is still shown.
        if(!pages.isEmpty()){
            createItemView(pages, callback)
        }

        // When this is false, the cancel button keeps the visibility set in the layout.
        if(showCancel){
            cancelBtnView?.isVisible = showCancel
            // This only dismisses the dialog; the callback is not invoked.
            cancelBtnView?.setOnShakeProofClickListener {
                bottomSheetDialog.dismiss()
            }
        }

        containerView?.setHasFixedSize(true)

        bottomSheetDialog.show()
    }

    /**
     * Builds one cell per model in list order and adds them all to the recycler view at once.
     */
    private fun createItemView(pagesList:ArrayList<ActionItemModel>,callback: ((Int) -> Unit)){
        val cells = ArrayList<SimpleCell<*, *>>()
        for (page in pagesList) {
            val item = ActionItemCell(page, page.textAlignment)
            item.setOnCellClickListener {
                // The callback gets the cell's didSelectedIndex, not this loop's position, and it
                // runs before the dialog is dismissed.
                callback.invoke(item.didSelectedIndex)
                bottomSheetDialog.dismiss()
            }
            cells.add(item)
        }
        containerView?.addCells(cells)
    }
}
