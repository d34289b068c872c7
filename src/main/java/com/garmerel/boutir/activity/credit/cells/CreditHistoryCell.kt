/*
 * Binds one credit history entry to its row: an icon chosen by spend type, the name and detail, a
 * signed amount, and an amount color set by type and reservation state.
 */
package com.garmerel.boutir.activity.credit.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryModel
import com.garmerel.boutir.activity.credit.models.CreditSpendType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.android.synthetic.main.cell_credit_history.*

class CreditHistoryCell(data: AccountCreditHistoryModel) : SimpleCell<AccountCreditHistoryModel>(data) {

    override fun getLayoutRes() = R.layout.cell_credit_history

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // A null creditType is mapped to unknown, so the when expression covers every constant
        // without an else.
        val iconId = when (item.creditType ?: CreditSpendType.unknown) {
            CreditSpendType.adminChange, CreditSpendType.sripeTopUpChange -> R.drawable.icon_credit_topup
            CreditSpendType.GoogleAdModelChange -> R.drawable.icon_credit_google
            CreditSpendType.ShipanyDeliveryOrderChange -> R.drawable.icon_credit_delivery
            CreditSpendType.facebookAdModelChange -> R.drawable.icon_credit_facebook
            CreditSpendType.unknown -> R.drawable.icon_credit_unknown
        }

        holder.iconImageView.setImageResource(iconId)
        holder.creditUseNameLabel.text = item.creditUseName
        holder.creditUseSubTitleLabel.text = item.creditUseDetail
        // Only amounts above zero get a leading plus, e.g. 50 shows as + and the formatted 50;
        // zero and below get no prefix.
        holder.creditUseAmountLabel.text = if (item.amount > 0) ("+".plus(item.amount.getFormattedPrice())) else item.amount.getFormattedPrice()
        // Red is set on every bind first, so a recycled row never keeps the green or gray of an
        // earlier item.
        holder.creditUseAmountLabel.setTextColor(ColorUtils.shared.getColor(context, R.color.credit_history_amount_red))

        if (item.creditType == CreditSpendType.adminChange || item.creditType == CreditSpendType.sripeTopUpChange) {
            holder.creditUseAmountLabel.setTextColor(ColorUtils.shared.getColor(context, R.color.credit_history_amount_green))
        }
        // Checked last, so it overrides both red and green: a reserved, unspent top-up still shows
        // gray.
        if (item.isReservedAmount && !item.isSpent) {
            holder.creditUseAmountLabel.setTextColor(ColorUtils.shared.getColor(context, R.color.Color_Gray_9B))
        }
    }
}
