package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.store.models.TapNGoUserModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.XenditUserModel
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

suspend fun RxServiceFactory.onSignUpXenditAccount(email : String) : Pair<Boolean, BTThrowable?> {
    val body = HashMap<String,String>()
    body["email"] = email
    val response = apiClient.onSignUpXenditAccount(
        body,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    // Success is judged only by the absence of an error; any body the server returns is ignored.
    return Pair(res.second == null, res.second)
}

suspend fun RxServiceFactory.onChangeChannelStatus(params: HashMap<String, Any>) : Pair<Boolean, BTThrowable?> {
    val response = apiClient.onChangeChannelStatus(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

suspend fun RxServiceFactory.onUpdateXenditInfo(params : HashMap<String,Any>) : DataRepository.SingleResponse<XenditUserModel> {
    val response = apiClient.onUpdateXenditInfo(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return DataRepository.SingleResponse(res.first?.let {
        val key = "xendit_user"
        if (key.isEmpty()) {
            Gson().fromJson(it.asJsonObject, XenditUserModel::class.java)
        } else {
            // The model is read from the "xendit_user" field. If that field is absent, the model
            // is null even when the call succeeded.
            it[key]?.let { element -> Gson().fromJson(element.asJsonObject, XenditUserModel::class.java) }
        }
    },res.second)
}

suspend fun RxServiceFactory.onSettingTapngoOption(params : HashMap<String,Any>) : DataRepository.SingleResponse<TapNGoUserModel> {
    val response = apiClient.onSettingTapNGOOption(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return DataRepository.SingleResponse(res.first?.let {
        val key = "tapngo_user"
        if (key.isEmpty()) {
            Gson().fromJson(it.asJsonObject, TapNGoUserModel::class.java)
        } else {
            // If the "tapngo_user" field is absent, the model is null while the error stays null.
            it[key]?.let { element -> Gson().fromJson(element.asJsonObject, TapNGoUserModel::class.java) }
        }
    },res.second)
}

suspend fun RxServiceFactory.onDeleteTapNGOOption() : Pair<Boolean, BTThrowable?> {
    val response = apiClient.onDeleteTapNGOOption(
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

private var paymentOptionsMapper = object : Function<Pair<JsonObject, BTThrowable>, DataRepository.ListResponse<CouponPaymentOptionCellModel>> {
    override fun apply(t: Pair<JsonObject, BTThrowable>): DataRepository.ListResponse<CouponPaymentOptionCellModel> {
        val token = ""
        val array = ""
        // A null payload gives an empty list with an empty token, and any error is kept.
        if (t.first == null) {
            return DataRepository.ListResponse(emptyList(), token, t.second)
        }

        val data = if (array.isEmpty()) {
            Gson().fromJson(t.first.asJsonArray, Array<CouponPaymentOptionCellModel>::class.java).toList()
        } else {
            t.first[array]?.let { Gson().fromJson(it.asJsonArray, Array<CouponPaymentOptionCellModel>::class.java).toList() }
                ?: emptyList()
        }
        // An empty token is returned when "next_token" is absent.
        val nextToken = t.first["next_token"]?.asString ?: ""

         return DataRepository.ListResponse(data, nextToken, t.second)
    }
}

fun RxServiceFactory.getPaymentOptions() : Observable<DataRepository.ListResponse<CouponPaymentOptionCellModel>> {
        return apiClient.getPaymentOptions(
            App.me.serverParams()
        ).flatMap(this::convertObjectsStream)
            .map(paymentOptionsMapper).onErrorReturn {
            // Errors become an empty list with an empty token carrying the handled error, so
            // subscribers get a value instead of an error signal.
            return@onErrorReturn DataRepository.ListResponse(
                listOf(),"", onHandleError(it)
            )}
    }

/**
 * The day count is sent unchanged under the bank transfer expiry key, with no range check here.
 */
suspend fun RxServiceFactory.onSettingStripeExpiryDay(day : Int) : Pair<Boolean, BTThrowable?> {
    val response = apiClient.setStripeExpiryDays(
        hashMapOf("stripe_id_bank_transfer_expiry_days" to day),
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}
