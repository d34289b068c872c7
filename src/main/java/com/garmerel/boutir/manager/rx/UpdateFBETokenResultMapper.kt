/*
 * Turns a (JSON, error) pair into a success flag paired with the same error, and the JSON body is
 * never read.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

internal object UpdateFBETokenResultMapper : Function<Pair<JsonObject, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(pair: Pair<JsonObject, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        return when {
            pair.second != null -> {
                false to pair.second
            }
            else -> {
                // Here pair.second is known to be null, so this yields true to null.
                true to pair.second
            }
        }
    }
}
