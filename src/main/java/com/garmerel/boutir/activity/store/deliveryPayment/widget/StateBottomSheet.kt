/*
 * Lists states in a bottom sheet and reports the one tapped, following the same flow as
 * CountryBottomSheet. Each create builds a new dialog, fills stateArray, wraps every StateModel in
 * a StateCell and shows the dialog. A tapped cell passes its model to callback and then dismisses
 * the dialog.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.model.StateModel

class StateBottomSheet {

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var containerView: SimpleRecyclerView? = null

    private var context: Context? = null

    /**
     * Kept across create calls, so a null or empty stateList shows the previous states again.
     */
    private val stateArray =  arrayListOf<StateModel>()

    var callback: ((StateModel) -> Unit)? = null

    fun create(context: Context, stateList: List<StateModel>? = null, ) {
        this.context = context

        stateList?.let {
            if (it.isNotEmpty()) {
                stateArray.clear()
                stateArray.addAll(it)
            }
        }

        bottomSheetDialog = BottomSheetDialog(context)

        // Reuses the country sheet layout and its countryRecycleView id.
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_country_action, null)

        bottomSheetDialog.setContentView(view)

        containerView = view.findViewById(R.id.countryRecycleView)

        if (stateArray.isNotEmpty()) {
            createItemView(stateArray)
        }

        containerView?.setHasFixedSize(true)

        bottomSheetDialog.show()
    }

    /**
     * Despite the parameter name, it holds states; cells are appended to the existing ones without
     * clearing.
     */
    fun createItemView(countryList: List<StateModel>) {
        val cells = countryList.map {
            val cell = StateCell(it)
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<StateModel> {
                override fun onCellClicked(state: StateModel) {
                    callback?.invoke(state)
                    bottomSheetDialog.dismiss()
                }
            })
            cell
        }
        containerView?.addCells((cells))
    }
}
