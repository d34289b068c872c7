/*
 * Section header row for the credit manager list, putting the text that its CreditSectionHeader
 * returns from getExecuteData into a single label.
 */
package com.garmerel.boutir.activity.credit.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.credit.models.CreditSectionHeader
import kotlinx.android.synthetic.main.cell_credit_manager_header.*

class CreditManagerHeaderView(data: CreditSectionHeader) : SimpleCell<CreditSectionHeader>(data) {

    override fun getLayoutRes() = R.layout.cell_credit_manager_header

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.itemNameView.text = item.getExecuteData()
    }
}
