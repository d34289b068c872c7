/*
 * Maps an edit-coupon response to a success flag that is true exactly when no throwable arrived,
 * and forwards the throwable as it is.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object EditCouponMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        val boolean = parameters.second == null
        return Pair(boolean, parameters.second)
    }
}
