/*
 * Reduces an extend-ad reply to a success flag that is true exactly when no error came back,
 * whatever the body holds, with the error kept beside it.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnExtendFacebookAdMapper: Function<Pair<JsonObject?, BTThrowable?>, Pair<Boolean, BTThrowable?>> {

    /**
     * 操作 Facebook Advertise，繼續廣告周期
     * @return Boolean: true if no error
     */
    override fun apply(response: Pair<JsonObject?, BTThrowable?>): Pair<Boolean, BTThrowable?> {
        return Pair(response.second == null, response.second)
    }

}
