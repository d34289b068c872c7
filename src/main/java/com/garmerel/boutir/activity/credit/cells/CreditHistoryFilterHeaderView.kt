/*
 * Header row for the credit history list that only supplies its layout; it carries Unit data and
 * binds nothing.
 */
package com.garmerel.boutir.activity.credit.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

class CreditHistoryFilterHeaderView(val data: Unit) : SimpleCell<Unit>(data) {

    override fun getLayoutRes() = R.layout.cell_credit_history_filter_header

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

    }

}
