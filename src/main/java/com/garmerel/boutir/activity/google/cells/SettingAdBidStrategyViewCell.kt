/*
 * Renders a BidStrategyModel row with labelled bid strategy and target fields and an edit button.
 * The owner sets editStrategyCallback to learn which strategy the user chose to edit. The cell
 * only formats the value and forwards clicks.
 */
package com.garmerel.boutir.activity.google.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.models.BidStrategyModel

import kotlinx.android.synthetic.main.cell_ad_bid_strategy.*

class SettingAdBidStrategyViewCell(data: BidStrategyModel) : SimpleCell<BidStrategyModel>(data) {
    // Stays null until the owner assigns it; while it is null, tapping edit does nothing.
    var editStrategyCallback: ((BidStrategyModel) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_ad_bid_strategy
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.strategyViewTitleView.text = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Bid_Strategy) + ": "
        holder.targetReturnTitleView.text = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Target_Spend) + ": "
        // A targetROA of 0 shows as " - ", and any other value gets a percent sign; for example,
        // 150 becomes "150%".
        holder.targetReturnView.text = if (item.targetROA == 0) " - " else "${item.targetROA}%"
        // Each bind sets a new listener, so a click reports the item of this cell.
        holder.editButton.setOnClickListener {
            editStrategyCallback?.invoke(item)
        }
    }
}
