/*
 * Binds a count row from a pair whose first value is the count text shown as-is and whose second
 * value, when true, hides the selected-count view and, when false, shows it.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

import kotlinx.android.synthetic.main.cell_people_member_count.*

class PeopleMemberCountCell(data: Pair<String, Boolean>) : SimpleCell<Pair<String, Boolean>>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.run {
            memberCount.text = item.first
            if (item.second) {
                selectedCountView.visibility = View.GONE
            } else {
                selectedCountView.visibility = View.VISIBLE
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_people_member_count
    }
}
