/*
 * Shows, in a single row, how many members are selected, with a view button that reports the row
 * position through callBack.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_campaign_view_member.view.*

class CampaignMemberViewCell(data: Int) : SimpleCell<Int>(data) {
    var callBack: ((Int) -> Unit) ? = null
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // The item count is passed to inject under the key count, so an item of 12 supplies "12"
        // for that key in the localized template.
        val map = HashMap<String, String>()
        map["count"] = item.toString()
        holder.apply {
            containerView.selectedCountView.text = context.getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(map)
            containerView.viewButton.setOnClickListener {
                callBack?.invoke(position)
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_view_member
    }
}
