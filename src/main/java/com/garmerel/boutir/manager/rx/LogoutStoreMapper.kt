/*
 * Reduces a logout response to a success flag: false with the throwable when one is present,
 * otherwise true with no throwable.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object LogoutStoreMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        if (parameters.second != null)
            return Pair(false,parameters.second)

        return Pair(true, null)
    }
}
