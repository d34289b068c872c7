/*
 * Draws a two-button header that switches between recent activity and order history, and reports
 * taps through an Rx subject. The bound ChangeActionType decides which button looks active. A tap
 * on the already active button is ignored. Any other tap emits the bound item, so a subscriber can
 * swap the content.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.android.synthetic.main.cell_member_action_header.*

class MemberActionHeaderCell(data: ChangeActionType) : SimpleCell<ChangeActionType>(data) {

    // The subject does not replay, so a tap made before anything subscribes is lost.
    val buttonActionSubject = PublishSubject.create<ChangeActionType>()
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // Every value other than recentSignal, not only orderHistory, highlights the order history
        // button.
        when (item) {
            ChangeActionType.recentSignal -> {
                holder.recentActivityButton.setTextColor(ContextCompat.getColor(context, R.color.COLOR_White))
                holder.recentActivityButton.setBackgroundResource(R.color.Color_Campaign_Tab)
                holder.orderHistoryButton.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))
                holder.orderHistoryButton.setBackgroundResource(R.color.COLOR_Main_Grey_F8)

            }
            else -> {
                holder.orderHistoryButton.setTextColor(ContextCompat.getColor(context, R.color.COLOR_White))
                holder.orderHistoryButton.setBackgroundResource(R.color.Color_Campaign_Tab)
                holder.recentActivityButton.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))
                holder.recentActivityButton.setBackgroundResource(R.color.COLOR_Main_Grey_F8)
            }

        }
        // Listeners are set again on each bind. This replaces the listeners left on a reused
        // holder, so taps read this cell's item.
        holder.recentActivityButton.setOnClickListener {
            if (item == ChangeActionType.recentSignal) {
                return@setOnClickListener
            }
            buttonActionSubject.onNext(item)
        }
        holder.orderHistoryButton.setOnClickListener {
            if (item == ChangeActionType.orderHistory) {
                return@setOnClickListener
            }
            buttonActionSubject.onNext(item)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_member_action_header
    }
}
