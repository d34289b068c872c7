/*
 * Reports the rank update as successful exactly when the pair carries no error, ignoring the
 * response body and passing the error along.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

internal object UpdateProductRanksMapper :
    Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {
    override fun apply(it: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        return Pair(it.second == null, it.second)
    }
}
