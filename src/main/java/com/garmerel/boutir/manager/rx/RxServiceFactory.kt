/*
 * Turns Retrofit responses, raw response bodies and thrown errors into pairs that hold either
 * parsed data or a BTThrowable. A JSON "meta" object whose "code" is 200 means success, and any
 * other code becomes an error built from "error_message" and sometimes "error_type". One lazily
 * created shared instance holds the Retrofit service that APIClient builds, and updateService
 * swaps it for a new one. The ETag variant stores the last seen ETag in PreferencesManager under a
 * key and reports an unchanged resource as success with no body.
 */
package com.garmerel.boutir.manager.rx

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.garmerel.boutir.manager.APIClient
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

class RxServiceFactory {

    /**
     * Only onResponseHandel uses this parser, to read a body it has already turned into a string.
     */
    val parser = JsonParser()
    /**
     * Built once when the instance is created. Callers that kept the earlier reference still hold
     * the old service after updateService runs.
     */
    var apiClient: RxApiClient = buildService(RxApiClient::class.java)

    private fun <S> buildService(serviceClass: Class<S>): S {
       return APIClient.shared.createService(serviceClass)
    }

    /**
     * Gets a new service from APIClient.shared so that later calls through apiClient use whatever
     * APIClient builds now.
     */
    fun updateService() {
        apiClient = buildService(RxApiClient::class.java)
    }

    companion object {
        /**
         * Kotlin's default lazy creates the instance once, on first access, and synchronises that
         * first creation.
         */
        val shared: RxServiceFactory by lazy {
            RxServiceFactory()
        }
    }

    // handle response body
    // first 2 params of return - jsonObject of objects & BTThrowable
    fun convertObjectsStream(responseBody: ResponseBody): Observable<Pair<JsonObject?, BTThrowable?>> {
        // The body is read when a subscriber subscribes, and one pair is emitted without calling
        // onComplete. A parse failure or a missing "code" is thrown inside create, so RxJava
        // passes it to onError.
        return Observable.create {

            val result = Gson().fromJson<JsonObject>(responseBody.string(), JsonObject::class.java)
            if (AppUtils.shared.isDebug()) {
                Log.d(RxServiceFactory::class.java.simpleName, "result -> $result")
            }
            val meta = result.getAsJsonObject("meta")
            // If there is no meta object, the whole JSON object counts as success.
            if (meta == null) {
                it.onNext(Pair(result, null))
                return@create
            }

            // if has meta obj, 200 = success
            val code = meta.get("code").asInt
            if (code != 200) {
                // not success
                val errorMessage = if (meta.has("error_message")) meta.get("error_message").asString else ""
                val errorType = if (meta.has("error_type")) meta.get("error_type").asString else ""
                // For example, meta {"code":401,"error_message":"Expired"} gives the message
                // "Expired [401]" and an empty errorType.
                it.onNext(Pair(null, BTThrowable(code, "$errorMessage [$code]", errorType)))
            } else {
                // success
                it.onNext(Pair(result, null))
            }
        }
    }

    /**
     * Both body streams are read once here, and checks run in a fixed order: error body first,
     * then a missing or empty body, then the body's meta.
     */
    fun onResponseHandel(response: Response<ResponseBody>): Pair<JsonObject?, BTThrowable?> {
        val body = response.body()?.string()
        val errorBody = response.errorBody()?.string()

        if (AppUtils.shared.isDebug()) {
            Log.i(RxServiceFactory::class.java.simpleName, "onResponseHandel body -> $body")
        }
        if (AppUtils.shared.isDebug()) {
            Log.i(RxServiceFactory::class.java.simpleName, "onResponseHandel errorBody -> $errorBody")
        }

        val defaultError = BTThrowable("Can't load data")

        if (errorBody != null)
            try {
                val jsonObject = Gson().fromJson<JsonObject>(errorBody, JsonObject::class.java)
                val meta = jsonObject.getAsJsonObject("meta")

                if (meta == null) {
                    // An error body that is JSON but has no meta keeps its raw text and the HTTP
                    // status.
                    return Pair(null, BTThrowable(errorBody, response.code()))
                } else {
                    val code = meta.get("code").asInt
                    var message = ""
                    if (meta.has("error_message")) {
                        message = meta.get("error_message").asString
                    }

                    // The meta code takes the place of the HTTP status, so HTTP 400 with meta code
                    // 1002 reports 1002.
                    return Pair(null, BTThrowable("$message [$code]", code))
                }

            } catch (e: Exception) {
                // An error body that is not JSON, such as an HTML page, falls back to its raw text
                // and the HTTP status.
                return Pair(null, BTThrowable(errorBody, response.code()))
            }

        // A null body, or an empty body with status 200, gives the generic "Can't load data"
        // error.
        if (body != null) {
            if (body.isEmpty() && response.code() == 200) {
                return Pair(null, defaultError)
            }
        } else {
            return Pair(null, defaultError)
        }

        // Unlike the error-body branch, parsing here has no try, so a body that is not a JSON
        // object throws to the caller.
        val jsonObjectResponse = parser.parse(body).asJsonObject
        val meta = jsonObjectResponse["meta"]

        // If "meta" is missing or is not an object, the whole response counts as success.
        return if (meta is JsonObject) {
            // if has meta obj, 200 = success
            val metaObj = jsonObjectResponse.getAsJsonObject("meta")
            if (metaObj == null) {
                Pair(null, defaultError)
            } else {
                val code = metaObj["code"].asInt
                if (code != 200) {
                    // not success
                    val errorMessage = if (metaObj.has("error_message")) metaObj.get("error_message").asString else ""
                    Pair(null, BTThrowable("$errorMessage [$code]", code))
                } else {
                    // success
                    Pair(jsonObjectResponse, null)
                }
            }
        } else {
            Pair(jsonObjectResponse, null)
        }
    }

    /**
     * Use this function when check etag
     */
    fun <T> convertObjectsStream(response: Response<T>, isCheckETag: Boolean = false, tagKey: String = "AudienceETag"): Observable<Pair<Boolean, T?>> {
        // Status codes from 200 to 300 inclusive pass: 204 and 300 go on, while 301 returns
        // (false, null).
        if (200 > response.code() || 300 < response.code()) return Observable.just(Pair(false, null))
        if (isCheckETag) {
            val eTag = response.headers().get("ETag")
            val preETag = PreferencesManager.shared.readStringData(tagKey)
            // When ETags are checked, a null body fails before the tags are compared. Without the
            // check, a null body gives (true, null) below.
            if (response.body() == null){
                return Observable.just(Pair(false, null))
            } else if (preETag == eTag) {
                // A matching ETag means the data is unchanged, so the body is dropped and only
                // success is reported.
                return Observable.just(Pair(true, null))
            } else {
                // The new tag is saved before the body is emitted. If the response has no ETag
                // header, nothing is stored.
                eTag?.let { PreferencesManager.shared.saveDefaultData(tagKey, it) }
            }
        }

        return Observable.just(Pair(true, response.body()))
    }

    fun onHandleError(throwable: Throwable): BTThrowable {
        return when (throwable) {
            is HttpException -> {
                var errorBodyObj: JsonObject? = null
                // The HTTP status is the default code and is kept when the error body has no
                // usable meta.
                var code: Int = throwable.code()
                var message = ""
                var errorType = ""
                val errorBody = throwable.response()?.errorBody()

                // check throwable.response().errorBody() only
                if (errorBody != null)
                    try {
                        // Gson returns null for an empty string, so an empty error body leaves
                        // errorBodyObj null.
                        errorBodyObj = Gson().fromJson<JsonObject>(errorBody.string(), JsonObject::class.java)
                                ?.getAsJsonObject("meta")
                    } catch (e: JsonSyntaxException) {
                        // error body is not a JSON object, keep the HTTP code
                    }

                // if has meta obj, 200 = success
                errorBodyObj?.let {
                    // Unlike onResponseHandel, the message here gets no " [code]" suffix: 404 with
                    // meta {"code":1001,"error_message":"x"} gives code 1001 and message "x".
                    code = errorBodyObj["code"].asInt
                    message = if (errorBodyObj.has("error_message")) errorBodyObj.get("error_message").asString else ""
                    errorType = if (errorBodyObj.has("error_type")) errorBodyObj.get("error_type").asString else ""
                }

                BTThrowable(code, message, errorType)
            }
            is SocketTimeoutException -> {
                // Timeouts and every other non-HTTP throwable share the code 990 and differ only
                // in their message.
                BTThrowable("Network Error Time Out", 990)
            }
            else -> {
                BTThrowable("Can't load data", 990)
            }

        }
    }

    fun <T> onParsSearchItem(jsonObject: JsonObject,
                             listFieldName: String = "results",
                             clazz: Class<T>): List<T> {
        try {
            // If the field is missing, getAsJsonArray returns null and the map throws. That, or
            // any element that fails to convert, is caught and gives an empty list, so one bad
            // item empties the whole result.
            return jsonObject.getAsJsonArray(listFieldName).map { Gson().fromJson(it, clazz) }
        } catch (e: Exception) {
            if (AppUtils.shared.isDebug()) {
                Log.i(RxServiceFactory::class.java.simpleName, "傳入的jsonObject不能轉為jsonArray -> $e")
            }
        }
        return emptyList()
    }

}
