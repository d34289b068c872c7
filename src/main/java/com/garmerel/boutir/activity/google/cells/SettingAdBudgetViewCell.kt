/*
 * Renders a BudgetModel as four titled rows (start date, end date, total and remark) plus an edit
 * button. Each bind sets the titles and the 14f text sizes, fills in values with " - " where data
 * is absent, and enables or dims the button from isEdit. Edit taps go to onEditCallback, which the
 * owner supplies.
 */
package com.garmerel.boutir.activity.google.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate

import kotlinx.android.synthetic.main.cell_ad_budget.*

class SettingAdBudgetViewCell(data: BudgetModel) : SimpleCell<BudgetModel>(data) {
    // Stays null until the owner assigns it; a tap then invokes nothing.
    var onEditCallback: ((BudgetModel) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_ad_budget
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.startDateView.title = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Budget_Start_Date) + ": "
        holder.endDateView.title = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Budget_End_Date) + ": "
        holder.budgetTotalView.title = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Budget_Total_Title) + ": "
        holder.remarkView.title = context.getString(R.string.TXT_ORDER_Remark) + ": "

        // Title and body labels of all four rows are forced to the same 14f size.
        holder.startDateView.titleLabel.textSize = 14f
        holder.startDateView.bodyTextLabel.textSize = 14f
        holder.endDateView.titleLabel.textSize = 14f
        holder.endDateView.bodyTextLabel.textSize = 14f
        holder.budgetTotalView.titleLabel.textSize = 14f
        holder.budgetTotalView.bodyTextLabel.textSize = 14f
        holder.remarkView.titleLabel.textSize = 14f
        holder.remarkView.bodyTextLabel.textSize = 14f

        // The timestamp passes through toDate and is then formatted as a date without time.
        holder.startDateView.content = item.startDatetime.toDate.formattedDateStringDateOnly
        // -1 marks a budget without an end date
        if(item.endDatetime == -1L) holder.endDateView.content = " - "
        else holder.endDateView.content = item.endDatetime.toDate.formattedDateStringDateOnly

        // A null display string falls back to " - " so the row never shows an empty value.
        holder.budgetTotalView.content = item.budgetDisplay ?: " - "
        holder.remarkView.content = item.remarkDisplay ?: " - "

        // Editable budgets get a fully opaque, enabled button; others get a disabled one at alpha
        // 0.25.
        if(item.isEdit) {
            holder.editButton.isEnabled = true
            holder.editButton.alpha = 1f
        } else {
            holder.editButton.isEnabled = false
            holder.editButton.alpha = 0.25f
        }
        // The listener is set either way, but Android does not deliver clicks to a disabled view,
        // so the callback fires only when isEdit is true.
        holder.editButton.setOnClickListener {
            onEditCallback?.invoke(item)
        }
    }
}
