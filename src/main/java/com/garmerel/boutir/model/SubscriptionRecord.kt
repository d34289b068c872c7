/*
 * Holds a subscription's state as read by Gson: timestamps, the plan, the quota left and the
 * actions allowed. The plan checks compare the plan's derived PlanType. The action checks search
 * doables, and getPlanRange formats the period from renewal to expiry.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.manager.PlanType
import com.garmerel.boutir.utils.formattedDate24YMDHm
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate

import java.io.Serializable

class SubscriptionRecord : Serializable {
    @SerializedName("ctime")
    var createTimestamp: Long = 0L

    var doables: List<String>? = null

    @SerializedName("expiry_date")
    var expiryDate: Long = 0L

    @SerializedName("mtime")
    var modifyTimestamp: Long = 0L

    @SerializedName("next_due")
    var nextDueTimestamp: Long = 0L

    var plan: SubscriptionPlan? = null

    @SerializedName("quota_left")
    var quotaLeft: Quota? = null

    @SerializedName("renewal_date")
    var renewalDate: Long = 0L

    var state: String? = null

    /**
     * Each tier check is false when plan is null, so a record without a plan matches no tier.
     */
    fun isProPlan(): Boolean = plan?.planType == PlanType.starter
    fun isFreePlan(): Boolean = plan?.planType == PlanType.free
    fun isShopPlan(): Boolean = plan?.planType == PlanType.business
    /**
     * Business and plus count as the upper tiers, and free and starter as the lower ones.
     */
    fun isShopPlanUp(): Boolean = isShopPlan() || isPlusPlan()
    fun isShopPlanDown(): Boolean = isFreePlan() || isProPlan()
    fun isPlusPlan(): Boolean = plan?.planType == PlanType.plus
    /**
     * An action check is false when doables is null or lacks that exact lowercase word.
     */
    fun canSubscribe(): Boolean = doables?.contains("subscribe") == true
    fun canUpgrade(): Boolean = doables?.contains("upgrade") == true
    fun canDowngrade(): Boolean = doables?.contains("downgrade") == true
    fun canTerminate(): Boolean = doables?.contains("terminate") == true
    fun canCancel(): Boolean = doables?.contains("cancel") == true

    /**
     * Joins the renewal date, shown without a time, to the expiry date, shown with 24-hour time,
     * using " - " between them.
     */
    fun getPlanRange(): String {
        return renewalDate.toDate.formattedDateStringDateOnly + " - " +
                expiryDate.toDate.formattedDate24YMDHm
    }
}
