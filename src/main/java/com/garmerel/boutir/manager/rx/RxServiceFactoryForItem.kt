/*
 * Adds item and category calls to RxServiceFactory that all run one pipeline. Server parameters
 * are merged into the request map, the API response goes through convertObjectsStream, and the
 * result becomes a Pair of a success flag and an error. Errors from the call or the conversion
 * come back through onHandleError as a failed Pair instead of ending the stream with onError.
 */
package com.garmerel.boutir.manager.rx

import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import kotlin.Pair

fun RxServiceFactory.onModifySellingItems(params: HashMap<String, String>): Observable<Pair<Boolean, BTThrowable?>> {
    // Writes into the caller's map, so the map stays changed after the call, and a server
    // parameter replaces any caller value under the same key.
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    return apiClient.rxSellingItemPublishmentAPI(params)
        .flatMap { response ->
            convertObjectsStream(response)
        }
        .map {
            // First is true only when the converted result carries no error, so the flag and the
            // error always agree.
            return@map Pair(it.second == null, it.second)
        }
        .onErrorReturn {
            // A thrown error becomes Pair(false, handled error), so subscribers read failures from
            // the value.
            return@onErrorReturn Pair(first = false, second = onHandleError(it))
        }
}
fun RxServiceFactory.onDeleteSellingItem(params: HashMap<String, String>): Observable<Pair<Boolean, BTThrowable?>> {
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    return apiClient.rxDeleteSellingItem(params)
        .flatMap { response ->
            convertObjectsStream(response)
        }
        .map {
            return@map Pair(it.second == null, it.second)
        }
        .onErrorReturn {
            return@onErrorReturn Pair(first = false, second = onHandleError(it))
        }
}
/**
 * The map takes Any values, so it can hold non-string entries; server parameters are merged in the
 * same way.
 */
fun RxServiceFactory.onRemoveProductsFormCategory(params: HashMap<String, Any>): Observable<Pair<Boolean, BTThrowable?>> {
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    return apiClient.rxRemoveProductsFormCategory(params)
        .flatMap { response ->
            convertObjectsStream(response)
        }
        .map {
            return@map Pair(it.second == null, it.second)
        }
        .onErrorReturn {
            return@onErrorReturn Pair(first = false, second = onHandleError(it))
        }
}
fun RxServiceFactory.onAssignProductsToCategory(categoryIds: List<String>, itemIds: List<String>)
: Observable<Pair<Boolean, BTThrowable?>> {
    val params = HashMap<String, Any>()
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    // Set after the server parameters, so these two keys win over any server parameter with the
    // same name.
    params["category_ids"] = categoryIds
    params["item_ids"] = itemIds
    return apiClient.rxAssignProductsToCategory(params)
        .flatMap { response ->
            convertObjectsStream(response)
        }
        .map {
            return@map Pair(it.second == null, it.second)
        }
        .onErrorReturn {
            return@onErrorReturn Pair(first = false, second = onHandleError(it))
        }
}
