/*
 * Shows a bottom sheet that lists every currency from CurrencyModel.currencyList() and reports the
 * one the user taps. The constructor inflates the layout, wires the cancel button and expands the
 * sheet. create then builds one CurrencyItemCell per currency, marks the one matching the current
 * selection and shows the dialog. Tapping a cell passes its model to the listener and dismisses
 * the sheet.
 */
package com.garmerel.boutir.activity.currency

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.model.CurrencyModel

class CurrenciesNewBottomSheet(context: Context) {
	private var bottomSheetDialog = BottomSheetDialog(context)
	/**
	 * Null if the layout lacks this view; the later safe calls then add no cells.
	 */
	private var containerView: SimpleRecyclerView? = null

	interface OnCurrencySelectListener {
		fun onCurrencySelected(changeCurrency: CurrencyModel)
	}

	init {
		val dialogViewContainer = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_currencies, null)
		bottomSheetDialog.setContentView(dialogViewContainer)

		containerView = dialogViewContainer.findViewById(R.id.facebookPageRecyclerView)

		dialogViewContainer.findViewById<TextView>(R.id.cancelBtnView).setOnClickListener {
			bottomSheetDialog.dismiss()
		}

		// The bottom sheet container exists only after setContentView
		bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.apply {
			val bottomSheetBehavior = BottomSheetBehavior.from(this)
			// Opens the sheet fully expanded instead of at its peek height.
			bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
		}
	}

	/**
	 * Cells are added before show; with a null callback a tap only dismisses the sheet.
	 */
	fun create(currentSelectedCurrency: CurrencyModel?, callback: OnCurrencySelectListener?) {
		createItemView(CurrencyModel.currencyList(), currentSelectedCurrency, callback)
		containerView?.setHasFixedSize(true)
		bottomSheetDialog.show()
	}

	private fun createItemView(
		currencies: List<CurrencyModel>,
		currentSelectedCurrency: CurrencyModel?,
		callback: OnCurrencySelectListener?
	) {
		val cells = arrayListOf<CurrencyItemCell>()
		for (data in currencies) {
			// Selection compares only currencyType, not the whole model, so any model with the
			// same type counts as selected.
			val cell = CurrencyItemCell(
				data, data.currencyType == currentSelectedCurrency?.currencyType
			)
			cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<CurrencyModel> {
				override fun onCellClicked(itemModel: CurrencyModel) {
					// The listener runs before the dialog is dismissed.
					callback?.onCurrencySelected(itemModel)
					bottomSheetDialog.dismiss()
				}
			})
			cells.add(cell)
		}
		containerView?.addCells(cells)
	}
}
