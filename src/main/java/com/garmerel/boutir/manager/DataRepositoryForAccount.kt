/*
 * Account-session requests written as DataRepository extensions. Each one builds parameters, makes
 * a request on APIClient.shared.main with App.me.serverParams(), and passes it to call with a
 * callback that reports to the caller's completion. signIn and signUp first turn string maps into
 * multipart parts, and signIn also stores the access token and the account brand before it
 * completes. signOut reports only the error, and the device-token update sends a single JSON
 * string and ignores the reply.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.SignUpReturnTuple
import com.garmerel.boutir.app.App
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.utils.BTThrowable
import okhttp3.RequestBody

fun DataRepository.signIn(params: Map<String, String>,
                             completion: (Account?, BTThrowable?) -> Unit) {

    // Each string value becomes a multipart part keyed by its parameter name, and server params
    // travel as a separate argument.
    val mapParams = HashMap<String, RequestBody>()
    params.forEach { key, value ->
        APIClient.shared.addMultiPart(mapParams, key, value)
    }

    val call = APIClient.shared.main.signIn(
            mapParams,
            App.me.serverParams()
    )

    call(call) { json, err ->
        if (err != null) {
            completion(null, err)
            return@call
        }

        // A reply with no error and no body is still a failure, so the caller never gets (null,
        // null).
        if (json == null) {
            completion(null, defaultError)
            return@call
        }

        val accessToken = json["access_token"]?.asString
        // A missing or empty access_token fails before anything is saved, so neither the token nor
        // the brand is stored.
        if (accessToken.isNullOrEmpty()) {
            completion(null, defaultError)
            return@call
        }

        PreferencesManager.shared.saveDefaultData(ACCESS_TOKEN, accessToken)

        val account = Account.toAccount(Gson().toJson(json.getAsJsonObject("account")), true)
        // Non-enterprise accounts store an empty brand, which overwrites any brand left from an
        // earlier enterprise sign-in.
        if (account.isEnterpriseUser) {
            PrefManager.saveAccountBrand(account.brand)
        } else {
            PrefManager.saveAccountBrand("")
        }

        // This runs before completion, so the caller receives the account with its payment option
        // already parsed.
        account.parsePaymentOption()
        completion(account, null)
    }
}

fun DataRepository.signUp(email: String, regCode: String, fbAccessToken: String, fullName: String,
                          phone: String, username: String, password: String, country: String,
                          locale: String, currency: String, referralLink: String,
                          saleCode: String,
                          completion: (SignUpReturnTuple?, BTThrowable?) -> Unit) {

    //paramerter
    var params = HashMap<String, String>()
    params["email"]          = email
    params["fbAccessToken"]  = fbAccessToken
    params["reg_code"]       = regCode
    params["full_name"]      = fullName
    params["phone"]          = phone
    params["username"]       = username
    params["password"]       = password
    params["country"]        = country
    params["locale"]         = locale
    params["currency"]       = currency
    params["referral_link"]  = referralLink
    // branchio_data is sent only for a non-empty sale code, while every other field is sent even
    // when empty.
    if (saleCode.length > 0) {
        params["branchio_data"] = saleCode
    }

    val mapParams = HashMap<String, RequestBody>()
    params.forEach { key, value ->
        APIClient.shared.addMultiPart(mapParams, key, value)
    }

    val call = APIClient.shared.main.signUp(
            mapParams,
            App.me.serverParams()
    )

    call(call) { it, err ->
        if (err != null) {
            completion(null, err)
            return@call
        }

        // Missing fields fall back to defaults, so a reply with no body still yields
        // SignUpReturnTuple(false, "", "").
        var pre_reg: Boolean? = it?.get("pre_reg")?.asBoolean ?: false
        var access_token: String? = it?.get("access_token")?.asString ?: ""
        var accountStr: String? = ""
        var account: Account? = null
        if (it?.getAsJsonObject("account") != null) {
            account = Account.toAccount(Gson().toJson(it.getAsJsonObject("account")), true)
        }
        if (account != null && account?.accountId!!.length > 0) {
            accountStr = account?.accountId
        }

        val returnTuple = SignUpReturnTuple(pre_reg!!, accountStr!!, access_token!!)

        // err is null here because the error case returned above.
        completion(returnTuple, err)
    }
}

fun DataRepository.signOut(completion: (BTThrowable?) -> Unit) {
    val call = APIClient.shared.main.signOut(App.me.serverParams())

    // The response body is dropped and only the error reaches the caller.
    call(call) { _, err ->
        completion(err)
    }
}

fun DataRepository.onUpdateAccountDeviceToken(
        deviceToken: String,
        deviceCode: String
) {
    val params = HashMap<String, String?>()
    params["device_token"] = deviceToken
    params["device_code"] = deviceCode
    // Server params are merged after the device fields, so a server key named device_token or
    // device_code would replace that field.
    App.me.serverParams().forEach { params[it.key] = it.value }

    val call = APIClient.shared.main.onUpdateAccountDeviceToken(Gson().toJson(params))

    // The callback is empty, so the result and any error are ignored.
    call(call) { _, _ -> }
}
