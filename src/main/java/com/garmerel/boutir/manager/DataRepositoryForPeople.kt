/*
 * Extension functions on DataRepository load member filters and change a member's tier level. Each
 * calls APIClient.shared.main with App.me.serverParams() and reports the outcome to a callback.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.BTThrowable

fun DataRepository.queryCommonFilter(
    completion: (DataRepository.SingleResponse<CommonFilterModel>) -> Unit,
) {
    // Only serverParams are sent, and the whole response object is decoded as the filter model.
    call(APIClient.shared.main.queryCommonFilter(App.me.serverParams())) { response, error ->
        val data = response?.let {
            Gson().fromJson(it.asJsonObject, CommonFilterModel::class.java)
        }
        // This runs before the callback, so a decoded model reaches the caller after
        // addTierAllItem. It is skipped when there is no response.
        data?.addTierAllItem()
        completion.invoke(
            DataRepository.SingleResponse<CommonFilterModel>(
                result = data,
                throwable = error
            )
        )
    }
}

fun DataRepository.onModifyMemberTierLevel(
    params: HashMap<String, Any>,
    tierId: String,
    completion: (String?, BTThrowable?) -> Unit,
) {
    // This changes the caller's map before it is serialized as the JSON body.
    params.putAll(App.me.serverParams())
    call(APIClient.shared.main.onModifyMemberTierLevel(tierId, Gson().toJson(params))) { response, error ->
        if (error != null) {
            completion.invoke(null, error)
            return@call
        }
        // When there is no error, a missing response or a missing "message" field gives an empty
        // string, so the message is never null here.
        val message = if (response == null) "" else response.get("message")?.asString ?: ""
        completion.invoke(message, error)
    }
}
