/*
 * Builds and shows a bottom-sheet dialog that lists Facebook pages, marks the current one and
 * reports the user's choice through FacebookPagesBottomSheetCallBack. create inflates the sheet,
 * wires the remove option, forces the sheet open and shows the dialog, using createItemView to
 * fill the recycler view with one PageCell per page. A selection or a removal calls the callback
 * first and then dismisses the dialog. create must run before anything reads bottomSheetDialog,
 * since that lateinit field is only assigned there.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.cells.PageCell
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.widget.theme.ThemeTextView

class FacebookPagesBottomSheet {

    /**
     * A fresh dialog is built on every create call.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var containerView: SimpleRecyclerView? = null
    private var context: Context? = null

    interface FacebookPagesBottomSheetCallBack {
        fun onSelectedPage(item: FacebookPageModel)
        fun onRemovePage()
    }

    fun create(
        context: Context,
        pageList: List<FacebookPageModel>,
        currentSelectedFBPage: FacebookPageModel,
        callback: FacebookPagesBottomSheetCallBack
    ) {
        this.context = context
        // The cells are built from this copy of pageList rather than from the list the caller
        // passed in.
        val tempData = mutableListOf<FacebookPageModel>()
        tempData.addAll(pageList)
        bottomSheetDialog = BottomSheetDialog(context)
        val sheetView =
            LayoutInflater.from(context).inflate(R.layout.bottom_sheet_facebook_pages, null)
        bottomSheetDialog.setContentView(sheetView)

        //setup recyclerView
        containerView = sheetView.findViewById(R.id.facebookPageRecyclerView)

        //setup removePageView
        val removePageView = sheetView.findViewById<ThemeTextView>(R.id.removePageView)
        removePageView.setOnClickListener {
            callback.onRemovePage()
            bottomSheetDialog.dismiss()
        }

        // design_bottom_sheet is the Material dialog's sheet frame. Setting STATE_EXPANDED opens
        // the sheet fully instead of at its peek height.
        bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it)
                .apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
        }

        // With an empty list no cells are added, but the sheet still appears with the remove
        // option.
        if (tempData.isNotEmpty()) {
            createItemView(tempData, currentSelectedFBPage, callback)
        }
        containerView?.setHasFixedSize(true)
        bottomSheetDialog.show()
    }

    private fun createItemView(
        pagesList: List<FacebookPageModel>,
        currentSelectedFBPage: FacebookPageModel,
        callback: FacebookPagesBottomSheetCallBack
    ) {
        val cells = mutableListOf<PageCell>()
        pagesList.forEach {
            // A cell is marked selected when its pageId equals the current page's pageId, so
            // repeated IDs would mark several cells.
            val cell = PageCell(it, it.pageId == currentSelectedFBPage.pageId)
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<FacebookPageModel> {
                override fun onCellClicked(item: FacebookPageModel) {
                    callback.onSelectedPage(item)
                    bottomSheetDialog.dismiss()
                }
            })
            cells.add(cell)
        }
        // A new sheet view is inflated on each create, so cells from an earlier call are not in
        // this view.
        containerView?.addCells(cells)
    }
}
