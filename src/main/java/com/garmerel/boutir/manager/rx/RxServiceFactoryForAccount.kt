/*
 * Extension functions on RxServiceFactory that call account and cart endpoints through apiClient
 * and turn each response into a (json, error) pair, then into a result object. The Observable
 * variants pipe the raw stream through convertObjectsStream and then map. Their onErrorReturn
 * passes any stream error to onHandleError and emits a default result, so subscribers get a value
 * instead of an error signal. onSignUp is a suspend function that hands the call to
 * onResponseHandel instead. Each request starts from App.me.serverParams(), cast to a mutable map
 * and extended with its own keys.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.SignUpReturnTuple
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.APIClient
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody

fun RxServiceFactory.facebookSignIn(facebookToken: String): Observable<Triple<Account?, Boolean, BTThrowable?>> {
    val params = App.me.serverParams() as MutableMap<String, String>
    params["fbAccessToken"] = facebookToken // facebook 的 token

    return apiClient.facebookLoginIn(params).flatMap(::convertObjectsStream).map {
        (json, error) ->
        json?.get("access_token")?.asString?.let {
            token -> PreferencesManager.shared.saveDefaultData(ACCESS_TOKEN, token)
        }
        val user = json?.getAsJsonObject("account")?.let { Account.toAccount(Gson().toJson(it), true) }
        // A missing go_registration counts as 0, so needRegist is false; a value of 1 gives true.
        val needRegist = ((json?.get("go_registration")?.asInt ?: 0) != 0)
        return@map Triple(user, needRegist, error)
    }.onErrorReturn {
        val error: BTThrowable? = onHandleError(it)
        return@onErrorReturn Triple(null, false, error)
    }
}

fun RxServiceFactory.getPendingCarts(cursor: String): Observable<DataRepository.ListResponse<SSMCart>> {
    val params = App.me.serverParams() as MutableMap<String, String>
    params["cart_has_items"] = "1"
    params["cart_type"] = "fresh" // 搵呢個 type 底下既 cart
    // The cursor key is sent only when the caller passes a non-empty cursor.
    if (cursor.isNotEmpty()) params["cursor"] = cursor
    
    return apiClient.getPendingCarts(params).flatMap(::convertObjectsStream).map {
        (json, error) ->
        val data: List<SSMCart>? = (json?.getAsJsonArray("carts"))?.let { array ->
            array.map { element -> Gson().fromJson(element.asJsonObject, SSMCart::class.java) }
        }

        // The next cursor is resolved in three steps, later ones overriding earlier ones:
        // "cursor", then "more" replaces it outright, then has_more == false clears it. Example:
        // {"cursor":"abc","more":"0"} gives "", {"more":"5"} gives "5", and
        // {"cursor":"abc","has_more":false} gives "".
        var cursorKey = ""
        json?.let { 
            cursorKey = if (it.has("cursor")) {
                try {
                    it.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    ""
                }
            } else ""
            if (it.has("more")) {
                cursorKey = try {
                    if (it.get("more")
                            .asString == "0") "" else it.get("more").asString
                }catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    "0"
                }
            }
            if (it.has("has_more")) {
                try {
                    if (it.get("has_more").asBoolean.not()) cursorKey = ""
                }catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursorKey = ""
                }
            }

        }
        // A missing "carts" array yields an empty list, and cursorKey is "" when no step above set
        // a value.
        return@map DataRepository.ListResponse(data ?: listOf(), cursorKey, error)
    }.onErrorReturn { 
        val error: BTThrowable? = onHandleError(it)
        return@onErrorReturn DataRepository.ListResponse(listOf(), "", error)
    }
}

/**
 * 設定 gaID
 * - Input: (String) gaID
 * - Output: (Boolean) 成功 / 失敗
 */
fun RxServiceFactory.setGaId(gaId: String): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.setGaId(gaId, App.me.serverParams() as MutableMap<String, String>)
            .flatMap(::convertObjectsStream)
            .map { (_, error) ->
                return@map when (error) { null -> Pair(true, null) else -> Pair(false, error) }
            }.onErrorReturn {
                val error: BTThrowable? = onHandleError(it)
                return@onErrorReturn Pair(false, error)
            }
}

suspend fun RxServiceFactory.onSignUp(params: HashMap<String, Any>): Pair<SignUpReturnTuple, BTThrowable?> {
    val partMap: HashMap<String, RequestBody> = hashMapOf()
    // Each entry is added to partMap by addMultiPart under its own key.
    params.forEach {
        APIClient.shared.addMultiPart(partMap, it.key, it.value)
    }

    val newParams = App.me.serverParams() as MutableMap<String, String>
    return onResponseHandel(apiClient.signUp(partMap, newParams)).let { (json, error) ->
        val preReg = json?.get("pre_reg")?.asBoolean ?: false
        val accessToken = json?.get("access_token" )?.asString ?: ""
        val accountJSON = json?.getAsJsonObject("account")?.let { Account.toAccount(Gson().toJson(it), true) }
        // onUpdateAccountInfo receives the parsed account, which is null when the response has no
        // "account" object.
        onUpdateAccountInfo(accountJSON)
        // Missing fields fall back to defaults: preReg is false, accessToken is "" and the account
        // id is "".
        return@let Pair(SignUpReturnTuple(preReg, (accountJSON?.accountId?.let {
            if (it.isNotEmpty()) it else ""
        } ?: ""), accessToken), error)
    }
}
