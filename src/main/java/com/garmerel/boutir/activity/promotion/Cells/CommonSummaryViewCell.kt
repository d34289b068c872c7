/*
 * Shows one title and content pair from the summary model as a list row, styling the content
 * according to the model's bold flag.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.graphics.Typeface
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.CommonSummaryCellModel
import kotlinx.android.synthetic.main.cell_common_summary.view.*

class CommonSummaryViewCell(val data: CommonSummaryCellModel) : SimpleCell<CommonSummaryCellModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_common_summary
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.titleView.text = data.title
        holder.containerView.contentView.text = data.content
        // Both branches set the typeface and size, so a recycled view never keeps the other style:
        // bold rows get 16sp text and regular rows 14sp.
        if (data.isBold) {
            holder.containerView.contentView.typeface = Typeface.DEFAULT_BOLD
            holder.containerView.contentView.textSize = 16f
        } else {
            holder.containerView.contentView.typeface = Typeface.DEFAULT
            holder.containerView.contentView.textSize = 14f
        }
    }
}
