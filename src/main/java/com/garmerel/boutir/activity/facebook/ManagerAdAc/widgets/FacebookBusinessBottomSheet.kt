/*
 * Shows a bottom-sheet dialog that lists Facebook businesses and reports which one the user taps.
 * create copies the given list, inflates the sheet, forces it fully expanded, builds the cells
 * through createItemView and then shows the dialog. The pair's second element is the currently
 * selected business, matched by businessId. Each cell's click handler passes its model to the
 * callback and dismisses the dialog. createItemView therefore relies on create having set
 * bottomSheetDialog and containerView first.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.widgets

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel

class FacebookBusinessBottomSheet {
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var containerView: SimpleRecyclerView? = null
    private lateinit var context: Context

    fun create(
        context: Context,
        tupleParams: Pair<List<FacebookBusinessModel>, FacebookBusinessModel?>,
        callback: ((FacebookBusinessModel) -> Unit)? = null
    ) {
        this.context = context
        val businessList: MutableList<FacebookBusinessModel> = mutableListOf()
        businessList.addAll(tupleParams.first)
        bottomSheetDialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.bottom_sheet_facebook_business_managers, null)
        bottomSheetDialog.setContentView(view)
        // The cast is nullable, so if the layout lacks this id, containerView stays null and the
        // later calls on it are skipped.
        containerView = view.findViewById(R.id.facebookBusinessRecyclerView) as SimpleRecyclerView?

        val bottomSheet =
            bottomSheetDialog.findViewById(R.id.design_bottom_sheet) as FrameLayout?
        if (bottomSheet != null) {
            // Expanded state shows the whole list on open instead of the default peek height.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
        // An empty list adds no cells, and the sheet still opens, just empty.
        if (businessList.isNotEmpty()) {
            createItemView(businessList, tupleParams.second, callback)
        }
        containerView?.setHasFixedSize(true)
        bottomSheetDialog.show()
    }

    private fun createItemView(
        businessList: List<FacebookBusinessModel>,
        currentSelectedBusiness: FacebookBusinessModel?,
        callback: ((FacebookBusinessModel) -> Unit)? = null
    ) {
        val cells = mutableListOf<BusinessManagerCell>()
        // Selection is decided by businessId equality; with no current business each id is
        // compared to null, e.g. "a" == null is false, so no row is marked.
        businessList.forEach { facebookBusinessModel ->
            val model =
                BusinessManagerCell(
                    facebookBusinessModel,
                    facebookBusinessModel.businessId == currentSelectedBusiness?.businessId
                )
            // The callback runs before dismiss; when the callback is null a tap only closes the
            // sheet.
            model.setOnCellClickListener {
                callback?.invoke(it)
                bottomSheetDialog.dismiss()
            }
            cells.add(model)
        }
        // All cells are added in one call, in the order of the input list.
        containerView?.addCells(cells)
    }
}
