/*
 * Fetches the current subscription plan as a (record, error) pair: server parameters are merged
 * with the caller's, the response is converted and mapped to a saved record, and any stream error
 * becomes a null record with a handled error.
 */
package com.garmerel.boutir.manager.rx

import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

fun RxServiceFactory.getSubscriptions(params: MutableMap<String, String>? = null): Observable<Pair<SubscriptionRecord?, BTThrowable?>> {
    val requestParams = App.me.serverParams().apply {
        params?.let {
            this.putAll(it)
        }
        // This is set after putAll, so a caller-supplied current_only is always overwritten with
        // 1.
        this["current_only"] = "1"
    }

    return apiClient.getSubScriptions(requestParams)
        .flatMap {
            convertObjectsStream(it)
        }
        .map {
            SubscriptionPlanMapper.apply(it)
        }
        .onErrorReturn {
            null to onHandleError(it)
        }
}
