/*
 * Maps a (JSON, error) pair to a (subscription record, error) pair, saving the plan through the
 * shared subscription manager only when no error is present.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.manager.SubscriptionManager
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

internal object SubscriptionPlanMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<SubscriptionRecord?, BTThrowable?>> {
    override fun apply(pair: Pair<JsonObject?, BTThrowable?>): Pair<SubscriptionRecord?, BTThrowable?> {
        return when {
            // An error wins even if JSON is also present, and that JSON is then not saved.
            pair.second != null -> {
                null to pair.second
            }
            else -> {
                SubscriptionManager.shared.saveOrUpdatePlan(pair.first) to null
            }
        }
    }
}
