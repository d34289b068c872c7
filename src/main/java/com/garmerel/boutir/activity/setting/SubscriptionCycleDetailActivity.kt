/*
 * Shows the current subscription and, when a paid one is scheduled, the next one, both read from
 * SubscriptionManager once when the screen binds. The two sections use the same section layout, so
 * initCommon relabels their titles before bindData fills in the plan name, cycle range and
 * transaction quota.
 */
package com.garmerel.boutir.activity.setting

import android.os.Bundle
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.manager.SubscriptionManager
import kotlinx.android.synthetic.main.activity_subscription_cycle_detail.*
import kotlinx.android.synthetic.main.activity_subscription_cycle_detail.view.*

class SubscriptionCycleDetailActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_subscription_cycle_detail
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindData()
    }

    private fun initCommon() {

        needBackButton = true

        this.currentPlanView.sectionTitleView.text = getString(R.string.TXT_More_Subscription_Cycle_Detail_Current_Subscription_Title)
        this.nextPlanView.sectionTitleView.text = getString((R.string.TXT_More_Subscription_Cycle_Detail_Next_Subsctiption_Title))
        // Only the next section's plan-name label is renamed; the current section keeps whatever
        // label the layout gives it.
        this.nextPlanView.planNameView.setTitle(getString(R.string.TXT_More_Subscription_Cycle_Detail_Up_Coming_Plan_Title))
    }

    private fun bindData() {

        val currentSubscription = SubscriptionManager.shared.currentSubscription
        this.currentPlanView.planNameView.setContent(currentSubscription?.plan?.displayName?:"")
        this.currentPlanView.planCycleView.setContent(currentSubscription?.getPlanRange()?:"")
        // -1 stands for an unlimited transaction quota
        val numTransactions = currentSubscription?.plan?.quota?.numTransactions?:-1
        // For example, a quota of 500 shows "500", while a missing subscription, plan or quota
        // falls back to -1 and shows the unlimited text.
        this.currentPlanView.planMTQView.setContent(if(numTransactions == -1) getString(R.string.TXT_SUBSCRIPTION_Unlimited) else "$numTransactions")

        val nextSubscription = SubscriptionManager.shared.nextSubscription

        // A null or free next subscription hides the whole next section instead of showing empty
        // fields.
        if(nextSubscription == null || nextSubscription.isFreePlan()){
            this.nextPlanView.visibility = View.GONE
        } else {

            this.nextPlanView.visibility = View.VISIBLE
            this.nextPlanView.planNameView.setContent(nextSubscription.plan?.displayName?:"")
            this.nextPlanView.planCycleView.setContent(nextSubscription.getPlanRange())
            val numTransactions = nextSubscription.plan?.quota?.numTransactions?:-1
            this.nextPlanView.planMTQView.setContent(if(numTransactions == -1) getString(R.string.TXT_SUBSCRIPTION_Unlimited) else "$numTransactions")
        }


    }
}
