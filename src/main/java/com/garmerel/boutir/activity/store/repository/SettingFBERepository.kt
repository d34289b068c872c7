/*
 * Extension functions on RxServiceFactory call the API client with App.me.serverParams() and pass
 * each reply through convertObjectsStream, which yields a pair of optional payload and optional
 * BTThrowable. getFBEData parses the payload into FBEInfoModel, while the other two reduce the
 * pair to a success flag plus error. onErrorReturn turns stream errors into ordinary items via
 * onHandleError, so subscribers read failures from onNext values, not onError.
 */
package com.garmerel.boutir.activity.store.repository

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.FBEInfoModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

fun RxServiceFactory.getFBEData(): Observable<DataRepository.SingleResponse<FBEInfoModel?>> {

    return this.apiClient.getFBEData("fbe2/", App.me.serverParams())
        .flatMap { this.convertObjectsStream(it) }
        .map { pair ->
            val model = pair.first?.let { Gson().fromJson(it.asJsonObject, FBEInfoModel::class.java) }
            DataRepository.SingleResponse<FBEInfoModel?>(model, pair.second)
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

fun RxServiceFactory.onRemoveFBEInfo(): Observable<Pair<Boolean, BTThrowable?>> {
    // Success is true only when the pair carries no error; the payload is ignored.
    return this.apiClient.deleteFBE("fbe2/", App.me.serverParams())
        .flatMap { this.convertObjectsStream(it) }
        .map { if (it.second != null) Pair(false, it.second) else Pair(true, it.second) }
        .onErrorReturn { Pair(false, onHandleError(it)) }
}

fun RxServiceFactory.reimportProduct(): Observable<Pair<Boolean, BTThrowable?>> {
    return this.apiClient.rxReImportProduct(App.me.serverParams())
        .flatMap { this.convertObjectsStream(it) }
        .map { if (it.second != null) Pair(false, it.second) else Pair(true, it.second) }
        .onErrorReturn { Pair(false, onHandleError(it)) }
}
