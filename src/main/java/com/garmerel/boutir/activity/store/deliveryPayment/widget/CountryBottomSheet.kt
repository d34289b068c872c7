/*
 * Lists countries in a bottom sheet and reports the one tapped. Each call to create builds a new
 * dialog, fills countryArray from the given list, turns every entry into a CountryCell and shows
 * the sheet. A tapped cell invokes callback with its CountryModel and then dismisses the dialog.
 * callback is read at tap time, so it may be assigned before or after create.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.model.CountryModel

class CountryBottomSheet() {

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var containerView: SimpleRecyclerView? = null

    private var context: Context? = null

    /**
     * Kept across create calls: a null or empty countryList leaves the previous entries in place,
     * so the sheet shows the same countries again.
     */
    private val countryArray =  arrayListOf<CountryModel>()

    var callback: ((CountryModel) -> Unit)? = null

    /**
     * Assigns bottomSheetDialog and containerView, which createItemView relies on; before this
     * runs, createItemView adds no cells.
     */
    fun create(context: Context, countryList: List<CountryModel>? = null) {
        this.context = context

        countryList?.let {
            if (it.isNotEmpty()) {
                countryArray.clear()
                countryArray.addAll(it)
            }
        }

        bottomSheetDialog = BottomSheetDialog(context)

        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_country_action, null)

        bottomSheetDialog.setContentView(view)

        containerView = view.findViewById(R.id.countryRecycleView)

        if (countryArray.isNotEmpty()) {
            createItemView(countryArray)
        }

        containerView?.setHasFixedSize(true)

        bottomSheetDialog.show()
    }

    /**
     * Adds cells to whatever the recycler view already holds and does not clear it first.
     */
    fun createItemView(countryList: List<CountryModel>) {
        val cells = countryList.map {
            val cell = CountryCell(it)
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<CountryModel> {
                override fun onCellClicked(country: CountryModel) {
                    // The country passed here is the model of the tapped cell.
                    callback?.invoke(country)
                    bottomSheetDialog.dismiss()
                }
            })
            cell
        }
        containerView?.addCells((cells))
    }
}
