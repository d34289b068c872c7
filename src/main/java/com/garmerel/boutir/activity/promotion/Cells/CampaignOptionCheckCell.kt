/*
 * Binds a ProductOptionCellModel as a row with a name and a checkbox. Tapping anywhere on the row
 * toggles the box, and each change in the checked state goes out through checkCallBack.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.ProductOptionCellModel

import kotlinx.android.synthetic.main.cell_campaign_option_check.view.*

class CampaignOptionCheckCell(val data: ProductOptionCellModel) : SimpleCell<ProductOptionCellModel>(data) {
    var checkCallBack: ((Boolean) -> Unit) ? = null
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.apply {
            containerView.optionNameView.text = data.title
            containerView.checkBox.isChecked = data.isSelected
            // A row tap only flips the checkbox, so the checked-change listener below is the
            // single path that reaches the callback.
            holder.itemView.setOnClickListener {
                containerView.checkBox.isChecked = containerView.checkBox.isChecked.not()
            }
            // This code never writes the new state back to data.isSelected, so the callback owner
            // must update the model, or a rebind restores the old state.
            containerView.checkBox.setOnCheckedChangeListener { compoundButton, b ->
                checkCallBack?.invoke(b)
            }
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_option_check
    }
}
