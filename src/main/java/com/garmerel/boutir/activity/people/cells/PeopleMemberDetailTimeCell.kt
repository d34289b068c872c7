/*
 * Binds a time row from a pair: the first value decides whether the purchase history title is
 * visible, with false hiding it, and the second value is the time text, used unchanged.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setHidden

import kotlinx.android.synthetic.main.cell_member_detail_time.*

class PeopleMemberDetailTimeCell(data: Pair<Boolean, String>) : SimpleCell<Pair<Boolean, String>>(data){

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.purchaseHistoryTitleView.setHidden(!item.first)
        holder.purchaseHistoryTimeView.text = item.second
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_member_detail_time
    }

}
