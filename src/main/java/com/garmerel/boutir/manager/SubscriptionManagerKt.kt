/*
 * Top-level helpers that report which plan tier the user is on and build the checkout page
 * address. Every tier check first runs checkSubscriptionInfo, which makes sure SubscriptionManager
 * holds a current record, and then maps that record's plan name to a PlanType.
 */
@file:JvmName("SubscriptionManagerKt")

package com.garmerel.boutir.manager

import android.net.Uri
import com.google.gson.Gson
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionPlan
import com.garmerel.boutir.model.SubscriptionRecord

private fun checkSubscriptionInfo() {
    // Falls back in turn from the record in memory, to the PLAN_INFO text parsed as a
    // SubscriptionRecord, to a blank record with an empty SubscriptionPlan, so afterwards
    // currentSubscription is never null.
    val subscriptionRecordPlan =
        if (SubscriptionManager.shared.currentSubscription == null) {
            val subscriptionInfoText = PreferencesManager.shared.readStringData(PLAN_INFO)
            if (subscriptionInfoText.isNotEmpty()) {
                Gson().fromJson(subscriptionInfoText, SubscriptionRecord::class.java)
            }
            else {
                null
            }
        }
        else {
            SubscriptionManager.shared.currentSubscription
        }

    val finalSubscriptionRecord =
        if (subscriptionRecordPlan == null) {
            SubscriptionRecord().apply {
                plan = SubscriptionPlan()
            }
        }
        else {
            subscriptionRecordPlan
        }

    SubscriptionManager.shared.updateCurrentSubscription(finalSubscriptionRecord)
}

/**
 * A null plan or a null plan name is read as the free plan's name.
 */
private fun loadPlanType() = PlanType.tranFormToPlanType(SubscriptionManager.shared.currentSubscription?.plan?.planName ?: PlanType.free.name)

fun isFreePlan(): Boolean {
    checkSubscriptionInfo()
    return loadPlanType() == PlanType.free
}

fun isProPlan(): Boolean {
    checkSubscriptionInfo()
    // Pro is true only for PlanType.starter, and shop is true only for PlanType.business.
    return loadPlanType() == PlanType.starter
}

fun isShopPlan(): Boolean {
    checkSubscriptionInfo()
    return loadPlanType() == PlanType.business
}

fun isPlusPlan(): Boolean {
    checkSubscriptionInfo()
    return loadPlanType() == PlanType.plus
}

/**
 * Each call may run the lookup twice, because || evaluates the second check when the first is
 * false.
 */
fun isShopPlanUp(): Boolean = isShopPlan() || isPlusPlan()

fun isShopPlanDown(): Boolean = isFreePlan() || isProPlan()

fun getCheckoutUrl(transactionId: String): String {
    return Uri.Builder().apply {
        scheme("https")
        authority(App.PAYPAL_AUTHORITY)
        appendPath("apis")
        appendPath("checkout")
        // Uri.Builder percent-encodes query values, so return_url appears as http%3A%2F%2Fsuccess
        // in the final string.
        appendQueryParameter("tx_id", transactionId)
        appendQueryParameter("return_url", "http://success")
        appendQueryParameter("cancel_url", "http://cancel")
    }.build().toString()
}
