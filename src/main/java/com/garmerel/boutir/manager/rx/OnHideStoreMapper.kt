/*
 * Returns the response pair unchanged, so subscribers get the raw JSON body and throwable exactly
 * as they arrived.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnHideStoreMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<JsonObject?, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<JsonObject?, BTThrowable?> {
        return parameters
    }
}
