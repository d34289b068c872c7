/*
 * Adds Instagram calls to RxServiceFactory. Each call starts from App.me.serverParams(), adds its
 * own keys and calls one apiClient method. JSON replies pass through convertObjectsStream, whose
 * pair's first element is read as a JSON object. getInstagramUrl and onLoadInstagramPageData turn
 * failures into plain values. The other two let errors reach the subscriber.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.product.models.InstagramUrlResultModel
import com.garmerel.boutir.activity.product.models.InstagramUserContentModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The model comes from the reply's "result" field. If that field is missing, the model is null and
 * the pair's second element is still kept.
 */
fun RxServiceFactory.getInstagramUrl(instagramId: String): Observable<DataRepository.SingleResponse<InstagramUrlResultModel>> {
    val params = App.me.serverParams()
    params["instagramUsername"] = instagramId
    return this.apiClient.rxGetInstagramUrl(params )
            .flatMap { this.convertObjectsStream(it) }
            .map{ response ->
                DataRepository.SingleResponse<InstagramUrlResultModel>(
                    response.first?.get("result")?.let {
                        Gson().fromJson(it.asJsonObject, InstagramUrlResultModel::class.java)
                    },
                    response.second
                )
            }
            .onErrorReturn {
                // Any error in the chain becomes a response with null data and the result of
                // onHandleError, so subscribers never see onError.
                DataRepository.SingleResponse(null, this.onHandleError(it))
            }
}

fun RxServiceFactory.onLoadInstagramPageData(baseInstagramUrl: String,
                                             instagramHeader: HashMap<String, String>? = null): Observable<String> {
    // A null header map is sent as an empty map, and any failure yields an empty string.
    return this.apiClient.rxGetInstagramDate(baseInstagramUrl, instagramHeader ?: emptyMap())
            .map {
                // InputStreamReader is given no charset here, so the body is decoded with the
                // platform default.
                val reader = BufferedReader(InputStreamReader(it.byteStream()))
                val builder = StringBuilder()
                var temp = reader.readLine()
                while (temp != null) {
                    // A newline goes before each line, not after it. For example, lines "a" and
                    // "b" give "\na\nb".
                    builder.append("\n").append(temp)
                    temp = reader.readLine()
                }
                reader.close()
                builder.toString()
            }
            .onErrorReturn { "" }
}

fun RxServiceFactory.onUpdateIGFollowerCount(htmlDataSource: String): Observable<Boolean> {
    val params = App.me.serverParams()
    params["html_datasource"] = htmlDataSource
    return this.apiClient.rxUpdateFollowerCount(params)
            .flatMap { this.convertObjectsStream(it) }
            .map {
                // Success holds only when meta.code is exactly 200. A missing meta or code gives
                // false.
                var isSuccess = false
                val meta = it.first?.getAsJsonObject("meta")
                meta?.get("code")?.let {
                    isSuccess = it.asInt == 200
                }
                isSuccess
            }
}

fun RxServiceFactory.getInstagramContent(instagramUsername: String,
                                         cursor: String? = null,
                                         csrfToken: String? = null,
                                         igUserid: String? = null,
                                         dataSource: String? = null): Observable<Pair<InstagramUserContentModel?, BTThrowable?>> {
    val params = App.me.serverParams()
    params["username"] = instagramUsername
    // Each optional key is added only when its value is non-null, so absent values are left out of
    // the request.
    if (igUserid != null) {
        params["userid"] = igUserid
    }
    if (csrfToken != null) {
        params["csrf_token"] = csrfToken
    }
    if (cursor != null) {
        params["cursor"] = cursor
    }
    if (dataSource != null) {
        params["html_datasource"] = dataSource
    }
    // Only this function subscribes on the io scheduler; the others set none.
    return this.apiClient
            .rxInstagramUserContent(params)
            .flatMap { this.convertObjectsStream(it) }
            .map { InstagramUserContentModel.onHandleData(it) }
            .subscribeOn(Schedulers.io())
}
