/*
 * Turns a response pair into a success flag that is true only when no throwable came back, and
 * passes that throwable along unchanged.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object AddCouponMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        val boolean = parameters.second == null
        return Pair(boolean, parameters.second)
    }
}
