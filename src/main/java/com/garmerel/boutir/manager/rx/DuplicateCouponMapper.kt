/*
 * Reduces a duplicate-coupon response to a flag that is true only when the throwable is null, and
 * keeps that throwable for the caller.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object DuplicateCouponMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        val boolean = parameters.second == null
        return Pair(boolean, parameters.second)
    }
}
