/*
 * Reduces a raw reply and its optional error to a success flag, as an RxJava map step. Any error
 * gives false together with that error, otherwise the result is true with no error. The JSON body
 * is never read.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class OnSaveFabMapper :
    Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {

        return if (json.second != null) {
            Pair(
                false,
                json.second
            )
        } else {
            Pair(
                true,
                null
            )
        }
    }
}
