/*
 * Binds one currency row: the name from currencyType.note, the flag from currencyType.icon, and a
 * check mark that is visible only when the cell was built as selected. For enterprise users, the
 * check mark is tinted with the theme's primary color.
 */
package com.garmerel.boutir.activity.currency

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyModel
import com.garmerel.boutir.utils.ColorUtils

class CurrencyItemCell(
	data: CurrencyModel,
	private val isSelected: Boolean
) : SimpleCell<CurrencyModel>(data) {
	override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
		viewHolder.containerView.findViewById<TextView>(R.id.currencyNameView).setText(item.currencyType.note)
		viewHolder.containerView.findViewById<ImageView>(R.id.flagView).setImageResource(item.currencyType.icon)
		val imageView = viewHolder.containerView.findViewById<ImageView>(R.id.selectView)
		// GONE, unlike INVISIBLE, removes the mark from the layout on unselected rows.
		imageView.visibility = if (isSelected) View.VISIBLE else View.GONE

		if (App.me.isEnterpriseUser()) {
			// SRC_IN keeps the icon's shape but replaces its colours with the theme colour.
			viewHolder.containerView.findViewById<ImageView>(R.id.selectView).setColorFilter(
				PorterDuffColorFilter(
					ColorUtils.shared.queryThemePrimaryColor(context),
					PorterDuff.Mode.SRC_IN
				)
			)
		}
	}

	override fun getLayoutRes() = R.layout.bottom_sheet_currency_item
}
