/*
 * Binds a subscription record into an order summary cell that shows the billing cycle dates,
 * transaction quota counts and a progress bar. The counts are worked out during binding. The bar
 * width needs measured view sizes, so a one-shot global layout listener that captures those counts
 * sets it later. A tap on the add-quota view logs an analytics event and opens the subscription
 * web screen.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate

import kotlinx.android.extensions.LayoutContainer

class OrderTransactionSummaryCell(item: SubscriptionRecord) : SimpleCell<SubscriptionRecord>(item) {

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payloads: Any?) {
        viewHolder.let {
            // The cast assumes the view holder implements LayoutContainer; any other holder throws
            // ClassCastException here.
            it as LayoutContainer

            it.containerView.findViewById<TextView>(R.id.limitDay).run {
                val cycleStartDate = item.createTimestamp.toDate.formattedDateStringDateOnly
                val cycleEndDate = item.nextDueTimestamp.toDate.formattedDateStringDateOnly
                text = "$cycleStartDate - $cycleEndDate"
            }

            // A null quota or plan counts as 0; for example, a plan total of 100 with quotaLeft at
            // 30 gives remainedCount 70, and a negative difference is clamped to 0.
            val numTransactionsUsed = item.quotaLeft?.numTransactions ?: 0
            val transactionsTotal = item.plan?.quota?.numTransactions ?: 0
            val remainedCount = transactionsTotal - numTransactionsUsed
            val transactionsRemained = if (remainedCount < 0) 0 else remainedCount

            it.containerView.findViewById<TextView>(R.id.quotaUsedTextView).run {
                text = transactionsRemained.toString()
            }

            // A total of -1 leaves the second text blank; any other total formats quotaLeft,
            // floored at 0, into the localized remaining string.
            if (transactionsTotal == -1) {
                it.containerView.findViewById<TextView>(R.id.quotaRemainedTextView).run {
                    text = ""
                }
            } else {
                it.containerView.findViewById<TextView>(R.id.quotaRemainedTextView).run {
                    var string = context.resources.getString(R.string.TXT_ORDER_transaction_remaining)
                    text = String.format(string, if (numTransactionsUsed <= 0) 0 else numTransactionsUsed)
                }
            }

            // Size the occupied bar and place the pin once the bars have been measured
            it.containerView.findViewById<View>(R.id.quotaOccupiedBar).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the sizing run only once, on the next
                    // layout pass after this bind.
                    it.containerView.findViewById<View>(R.id.quotaOccupiedBar).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Integer arithmetic, truncated: full bar width times the remainder divided by
                    // quotaLeft, so width 300, remainder 20 and quotaLeft 60 give 100 pixels; a
                    // quotaLeft of 0 or null uses the full width and avoids dividing by zero.
                    val occupied = if ((item.quotaLeft?.numTransactions ?: 0) > 0) {
                        (it.containerView.findViewById<View>(R.id.quotaAllBar).measuredWidth * transactionsRemained / (item.quotaLeft?.numTransactions ?: 0)).toDouble()
                    } else {
                        it.containerView.findViewById<View>(R.id.quotaAllBar).measuredWidth.toDouble()
                    }
                    // New params replace the bar's own, keeping its measured height and anchoring
                    // it vertically centred to the right of the left dot.
                    val layoutParams2 = RelativeLayout.LayoutParams(occupied.toInt(), it.containerView.findViewById<View>(R.id.quotaOccupiedBar).measuredHeight)
                    layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL)
                    layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.left_dot)
                    it.containerView.findViewById<View>(R.id.quotaOccupiedBar).layoutParams = layoutParams2

                    val layoutParamsPin = it.containerView.findViewById<RelativeLayout>(R.id.quotaPinLayout).layoutParams as RelativeLayout.LayoutParams
                    layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.left_dot)
                    // The pin margin is set only for a positive width; otherwise the pin keeps
                    // whatever margin its params already held.
                    if (occupied > 0) {
                        layoutParamsPin.setMargins(occupied.toInt(), 0, 0, 0)
                    }
                    it.containerView.findViewById<RelativeLayout>(R.id.quotaPinLayout).layoutParams = layoutParamsPin
                }
            })

            it.containerView.findViewById<RelativeLayout>(R.id.addQuotaView).setOnClickListener {
                App.me.trackingEventGA("TabUpgradeOrderTabAddTransactionQuota", "TabUpgradeOrderTabAddTransactionQuota", null)
                context.startActivity(Intent(context, SubscriptionWebActivity::class.java))
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_order_transaction_summary
    }

}
