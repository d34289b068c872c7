/*
 * Maps a preview reply to its "url" string, paired with the reply's error.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnPreviewAdMapper: Function<Pair<JsonObject?, BTThrowable?>, Pair<String?, BTThrowable?>> {

    /**
     * 呼叫 Backend 接口生成預覽連結所需的網址
     */
    override fun apply(response: Pair<JsonObject?, BTThrowable?>): Pair<String?, BTThrowable?> {
        // When there is an error, the url is dropped even if a body came back, so at most one of
        // the two values is non-null.
        val result =  if (response.second != null) {
            Pair(null, response.second)
        } else {
            Pair(response.first?.get("url")?.asString, null)
        }
        return result
    }

}
