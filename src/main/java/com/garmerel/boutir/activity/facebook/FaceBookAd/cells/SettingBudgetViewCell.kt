/*
 * Binds one BudgetModel into a list row that shows its date range, budget total and remark, each
 * after a localized title and a colon. The edit control passes the bound model to onEditCallback.
 * isEnableEditButton sets whether that control is enabled and drawn at full or quarter opacity.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_setting_budget_item.*

class SettingBudgetViewCell(data: BudgetModel) : SimpleCell<BudgetModel>(data) {
  // Read when the control is tapped, so it can be set or replaced after binding; while null, taps
  // do nothing.
  var onEditCallback: ((BudgetModel) -> Unit)? = null
  // Read only while a row is bound, so a change reaches a visible row on its next bind.
  var isEnableEditButton: Boolean = true

  override fun getLayoutRes() = R.layout.cell_setting_budget_item

  override fun onBindViewHolder(
    holder: SimpleViewHolder,
    position: Int,
    context: Context,
    payload: Any?
  ) {
    // The cast lets the synthetic view properties resolve against this row's own views.
    val holder = holder as LayoutContainer
    holder.dateTitleTextView.text =
      "${context.getString(R.string.TXT_Facebook_Setting_Ad_Spend_Date_Range_Title)}: "
    holder.dateTextView.text = ""
    holder.budgetTitleTextView.text =
      "${context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Budget_Total_Title)}: "
    holder.budgetTextView.text = ""
    holder.remarkTitleTextView.text = "${context.getString(R.string.TXT_ORDER_Remark)}: "
    holder.remarkTextView.text = ""

    // An end time of -1 means the range has no end date
    holder.dateTextView.text = if (item.endDatetime == -1L) {
      "${item.startDatetime.toDate.formattedDateStringDateOnly} - "
    } else {
      "${item.startDatetime.toDate.formattedDateStringDateOnly} - ${item.endDatetime.toDate.formattedDateStringDateOnly}"
    }
    holder.budgetTextView.text = item.budgetDisplay
    holder.remarkTextView.text = item.remarkDisplay
    holder.editItemView.apply {
      // A disabled view does not report clicks, so the listener below fires only while editing is
      // allowed.
      isEnabled = isEnableEditButton
      if (isEnableEditButton) {
        alpha = 1f
      } else {
        alpha = 0.25f
      }
      setOnClickListener {
        onEditCallback?.invoke(item)
      }
    }
  }
}
