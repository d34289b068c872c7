/*
 * Holds the current and next subscription records in a singleton and fills them by parsing a plan
 * JSON object, a copy of which is also stored under PLAN_INFO. Both setters are private, so the
 * records change only through the update methods. The current record is mirrored into App.me on
 * every change.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionRecord

class SubscriptionManager {
    var currentSubscription: SubscriptionRecord? = null
        private set
    var nextSubscription: SubscriptionRecord? = null
        private set

    companion object {
        val shared : SubscriptionManager by lazy { Holder.INSTANCE }
    }
    private object Holder { val INSTANCE = SubscriptionManager() }

    fun updateCurrentSubscription(subscription: SubscriptionRecord?) {
        currentSubscription = subscription
        // Kept in step with currentSubscription so that code reading App.me sees the same record.
        App.me.currentSubscription = currentSubscription
    }

    fun updateNextSubscription(subscription: SubscriptionRecord?) {
        nextSubscription = subscription
    }

    /**
     * 保存/刷新方案信息
     */
    fun saveOrUpdatePlan(subscriptionsJson: JsonObject?): SubscriptionRecord? {
        // save
        subscriptionsJson?.let {
            PreferencesManager.shared.saveDefaultData(PLAN_INFO, it.toString())
        }

        // update
        try {
            // A missing "subscription" member gives a null element, which Gson turns into a null
            // record. A member that is not an object throws and is caught below, which clears the
            // record.
            updateCurrentSubscription(Gson().fromJson(subscriptionsJson?.getAsJsonObject("subscription"), SubscriptionRecord::class.java))
        } catch (_: Exception) {
            updateCurrentSubscription(null)
        }

        try {
            val subscriptionRecord = Gson().fromJson(subscriptionsJson?.getAsJsonObject("next_subscription"), SubscriptionRecord::class.java)

            // When "next_subscription" is absent, the parsed record is null and reading plan
            // throws, so the catch clears nextSubscription. A record with a free plan is cleared
            // as well.
            if (subscriptionRecord.plan == null ||
                subscriptionRecord.isFreePlan()) {
                updateNextSubscription(null)
            }
            else {
                updateNextSubscription(subscriptionRecord)
            }
        } catch (_: Exception) {
            updateNextSubscription(null)
        }

        return currentSubscription
    }
}
