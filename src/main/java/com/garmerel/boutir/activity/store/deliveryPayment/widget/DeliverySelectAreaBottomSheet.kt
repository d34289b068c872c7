/*
 * Shows a list of ActionItemModel choices in a bottom sheet with a cancel button and passes the
 * tapped item to a callback. Unlike the country and state sheets, the callback is a parameter of
 * create, and nothing is kept between calls. Each create builds a new dialog, inflates the layout,
 * expands the sheet, builds one ActionItemCell per item and shows the dialog. Tapping an item runs
 * the callback and then dismisses the dialog, while cancel only dismisses.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemCell
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.theme.ThemeTextView

class DeliverySelectAreaBottomSheet {

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var containerView: SimpleRecyclerView? = null
    private var context: Context? = null

    fun create(
        context: Context,
        actionItems: List<ActionItemModel>,
        callBack: ((ActionItemModel) -> Unit)? = null,
    ) {

        this.context = context

        bottomSheetDialog = BottomSheetDialog(context)

        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_delivery_area, null)

        bottomSheetDialog.setContentView(view)

        containerView = view.findViewById(R.id.areasRecyclerView)

        // design_bottom_sheet is the Material container that wraps the content once setContentView
        // has run; if the lookup returns null, the expand step is skipped and the sheet opens in
        // its default state.
        bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            val bottomSheetBehavior = BottomSheetBehavior.from(it)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // With an empty list the recycler stays empty, and the sheet still opens with only the
        // cancel button.
        if (actionItems.isNotEmpty()) {
            createItemView(actionItems, callBack)
        }

        view.findViewById<ThemeTextView>(R.id.cancelButton).setOnClickListener{
            bottomSheetDialog.dismiss()
        }

        containerView?.setHasFixedSize(true)

        bottomSheetDialog.show()
    }

    /**
     * The callBack is captured by every cell's listener, and when it is null a tap only closes the
     * sheet.
     */
    private fun createItemView(actionItems: List<ActionItemModel>, callBack: ((ActionItemModel) -> Unit)? = null) {
        val cells = actionItems.map {
            val cell = ActionItemCell(it)
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<ActionItemModel> {
                override fun onCellClicked(item: ActionItemModel) {
                    callBack?.invoke(item)
                    bottomSheetDialog.dismiss()
                }
            })
            cell
        }
        containerView?.addCells(cells)
    }
}
