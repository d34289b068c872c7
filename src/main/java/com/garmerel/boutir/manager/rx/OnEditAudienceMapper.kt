/*
 * Pulls the "key" string out of an edit-audience reply and pairs it with the reply's error, which
 * is passed through unchanged whether or not a key came back.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnEditAudienceMapper: Function<Pair<JsonObject?, BTThrowable?>, Pair<String, BTThrowable?>> {

    /**
     * 更新廣告 Audience
     * @return 返回的 key，沒有則為空字串
     */
    override fun apply(response: Pair<JsonObject?, BTThrowable?>): Pair<String, BTThrowable?> {
        val id: String = response.first?.get("key")?.asString ?: ""
        return Pair(id, response.second)
    }

}
