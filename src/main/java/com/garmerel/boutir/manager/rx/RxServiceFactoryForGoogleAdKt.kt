/*
 * Kotlin extension functions on RxServiceFactory that call apiClient for Google ads onboarding,
 * Merchant Center setup, ad management, performance exports and phone verification. Every call
 * sends App.me.serverParams() with the request. The Observable functions share one pipeline.
 * convertObjectsStream turns the raw response into a pair of optional JSON object and optional
 * BTThrowable. map reshapes that pair into a SingleResponse, Pair or Triple. onErrorReturn turns a
 * thrown error into the same shape through onHandleError, so subscribers get an error value
 * instead of an error signal. The suspend functions use onResponseHandel, which gives the same
 * kind of pair directly.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.models.GoogleAdAccountResponse
import com.garmerel.boutir.activity.google.models.GoogleAdsResponse
import com.garmerel.boutir.activity.google.models.MerchantCenterModel
import com.garmerel.boutir.activity.google.models.OnboardTaskModel
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLanguageType
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLocationType
import com.garmerel.boutir.activity.google.tools.CheckTaskListType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.AdItemModel
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

fun RxServiceFactory.checkGoogleOnBoardStatus(): Observable<DataRepository.SingleResponse<MerchantCenterModel>> =
    apiClient.checkGoogleOnBoardStatus(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            // The third argument of SingleResponse.new changes by endpoint: empty here, "task" for
            // the onboarding task calls, "ad_model" for ad detail.
            DataRepository.SingleResponse.new<MerchantCenterModel>(it.first, it.second, "")
        }
        .onErrorReturn {
            // The error comes back as a SingleResponse with a null model, so callers check its
            // error instead of handling onError.
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }

fun RxServiceFactory.checkTaskStatus(
    taskKey: String,
    checkTaskType: CheckTaskListType
): Observable<DataRepository.SingleResponse<OnboardTaskModel>> {
    // Only createAdAc selects the ad-account task path; every other CheckTaskListType falls to the
    // Merchant Center path. For example, taskKey "k1" with a different type gives
    // "ads/google/onboard/merchant_center_task/k1".
    val url = if (checkTaskType == CheckTaskListType.createAdAc)
        "ads/google/onboard/ad_account_task/$taskKey" else "ads/google/onboard/merchant_center_task/$taskKey"
    return apiClient.checkTaskStatus(url, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            DataRepository.SingleResponse.new<OnboardTaskModel>(it.first, it.second, "task")
        }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }
}

fun RxServiceFactory.postGoogleOauth(
    state: String,
    code: String,
    redirectUri: String = "",
): Observable<Triple<String, List<String>, BTThrowable?>> {
    val params = hashMapOf<String, Any>()
    params["state"] = state
    params["code"] = code
    // redirect_uri is always sent, as an empty string when the caller leaves the default.
    params["redirect_uri"] = redirectUri

    return apiClient.postGoogleOauth(params, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            var taskId = ""
            val ids = arrayListOf<String>()
            // The body is read only when no error came back. On failure, the result is an empty
            // task id, an empty id list and the error.
            if (it.second == null) {
                // The task id sits at task.key. Any missing level gives "" instead of throwing.
                taskId = it.first?.get("task")?.asJsonObject?.get("key")?.asString ?: ""
                // Each merchant_ids element is read as a string. A missing array leaves ids empty.
                it.first?.get("merchant_ids")?.asJsonArray?.let { arr ->
                    ids.addAll(arr.map { item -> item.asString })
                }
            }
            Triple(taskId, ids.toList(), it.second)
        }
        .onErrorReturn {
            val err = onHandleError(it)
            // A thrown error gives the same empty shape as a server error, so callers can check
            // only the third element.
            Triple("", arrayListOf(), err)
        }
}

fun RxServiceFactory.createMerchantCenterAccount(
    taskKey: String,
    language: SettingMerchantCenterLanguageType,
    country: SettingMerchantCenterLocationType
): Observable<DataRepository.SingleResponse<OnboardTaskModel>> {
    val params = hashMapOf<String, Any>()
    params["language"] = language.identifier
    params["country"] = country.identifier

    return apiClient.createMerchantCenterAccount(taskKey, params, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            DataRepository.SingleResponse.new<OnboardTaskModel>(it.first, it.second, "task")
        }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }
}

fun RxServiceFactory.createGoogleAdAccount(): Observable<DataRepository.SingleResponse<OnboardTaskModel>> =
    apiClient.createGoogleAdAccount(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            DataRepository.SingleResponse.new<OnboardTaskModel>(it.first, it.second, "task")
        }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }

fun RxServiceFactory.getGoogleAdInfo(): Observable<DataRepository.SingleResponse<GoogleAdAccountResponse>> =
    apiClient.getGoogleAdInfo(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            DataRepository.SingleResponse.new<GoogleAdAccountResponse>(it.first, it.second, "")
        }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }

/**
 * Success is true exactly when onResponseHandel reports no error. The response body is not read.
 */
suspend fun RxServiceFactory.onReImportProduct(): Pair<Boolean, BTThrowable?> {
    val params = App.me.serverParams()
    val res = onResponseHandel(apiClient.onReImportProduct(params))
    return Pair(res.second == null, res.second)
}

fun RxServiceFactory.getGoogleBudgetDetail(budgetModel: BudgetModel): Observable<Triple<String, String, BTThrowable?>> {
    // getBudgetDetail receives the full relative URL with the start and end datetimes and the
    // budget as query parameters. Its Triple is returned unchanged.
    return getBudgetDetail(requestUrl = "ads/google/budget?start_datetime=${budgetModel.startDatetime}&end_datetime=${budgetModel.endDatetime}&budget=${budgetModel.budget}")
}

fun RxServiceFactory.onExtendGoogleAd(
    adKey: String,
    params: HashMap<String, Any>
): Observable<Pair<Boolean, BTThrowable?>> {
    // The ad key is part of the path. The extension settings travel in params as given.
    val url = "ads/google/ad/$adKey/extension"
    return apiClient.onExtendGoogleAd(url, params, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { res ->
            if (res.second != null) Pair(false, res.second) else Pair(true, null)
        }.onErrorReturn {
            val err = onHandleError(it)
            Pair(false, err)
        }
}

fun RxServiceFactory.onChangeSmartShoppingAd(
    adKey: String? = null,
    params: HashMap<String, Any>
): Observable<Pair<Boolean, BTThrowable?>> {
    // A null adKey means create, and a non-null adKey means edit that ad. Both send the same
    // params and give the same Boolean/error result.
    return if (adKey == null) {
        apiClient.createSmartShoppingAd(params, App.me.serverParams())
            .flatMap { convertObjectsStream(it) }
            .map { res ->
                if (res.second != null) Pair(false, res.second) else Pair(true, null)
            }.onErrorReturn {
                val err = onHandleError(it)
                Pair(false, err)
            }
    } else {
        apiClient.onEditSmartShoppingAd(adKey, params, App.me.serverParams())
            .flatMap { convertObjectsStream(it) }
            .map { res ->
                if (res.second != null) Pair(false, res.second) else Pair(true, null)
            }.onErrorReturn {
                val err = onHandleError(it)
                Pair(false, err)
            }

    }
}

fun RxServiceFactory.getGoogleAds(params: HashMap<String, String>)
        : Observable<DataRepository.SingleResponse<GoogleAdsResponse>> {
    // Server params are sent together with the query params
    for (item in App.me.serverParams().entries.iterator()) {
        // This changes the caller's own map. A server param with the same name as a query param
        // overwrites it.
        params.put(item.key, item.value)
    }
    // Unlike the other calls, server params are not passed separately here. They are already
    // merged into params.
    return apiClient.getGoogleAds(params)
        .flatMap { convertObjectsStream(it) }
        .map { DataRepository.SingleResponse.new<GoogleAdsResponse>(it.first, it.second, "") }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }
}

fun RxServiceFactory.getGoogleAdDetail(
    adKey: String
): Observable<DataRepository.SingleResponse<PerformanceAdModel>> =
    apiClient.getGoogleAdDetail(adKey, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            // The "ad_model" key goes to SingleResponse.new with the parsed body and error.
            DataRepository.SingleResponse.new<PerformanceAdModel>(it.first, it.second, "ad_model")
        }
        .onErrorReturn {
            val err = onHandleError(it)
            DataRepository.SingleResponse(null, err)
        }

/**
 * Stop and remove share the extend pipeline's mapping: true only when convertObjectsStream reports
 * no error.
 */
fun RxServiceFactory.onStopAd(adKey: String): Observable<Pair<Boolean, BTThrowable?>> =
    apiClient.onStopAd(adKey, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { res ->
            if (res.second != null) Pair(false, res.second) else Pair(true, null)
        }.onErrorReturn {
            val err = onHandleError(it)
            Pair(false, err)
        }

fun RxServiceFactory.onRemoveAd(adKey: String): Observable<Pair<Boolean, BTThrowable?>> =
    apiClient.onRemoveAd(adKey, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { res ->
            if (res.second != null) Pair(false, res.second) else Pair(true, null)
        }.onErrorReturn {
            val err = onHandleError(it)
            Pair(false, err)
        }

fun RxServiceFactory.getGoogleAdAllProducts(adKey: String): Observable<Pair<List<AdItemModel>, BTThrowable?>> =
    apiClient.getGoogleAdAllProducts(adKey, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            // On a server error, the product list is empty, so callers always get a non-null list.
            if (it.second != null) {
                Pair(emptyList(), it.second)
            } else {
                // Items come from ad_model.ad_group_criterions.items. If any level is missing, the
                // result is an empty list, not an exception.
                val list = it.first
                    ?.get("ad_model")?.asJsonObject?.get("ad_group_criterions")
                    ?.asJsonObject?.get("items")?.asJsonArray?.let { arr ->
                        val items = arrayListOf<AdItemModel>()
                        for (item in arr) {
                            // Each array element becomes an AdItemModel through Gson reflection. A
                            // non-object element makes asJsonObject throw, and onErrorReturn
                            // catches that.
                            items.add(Gson().fromJson(item.asJsonObject, AdItemModel::class.java))
                        }
                        items
                    } ?: emptyList()
                // it.second is null in this branch, so a parsed list always comes with a null
                // error.
                Pair(list, it.second)
            }
        }.onErrorReturn {
            val err = onHandleError(it)
            Pair(emptyList(), err)
        }

suspend fun RxServiceFactory.onExportGAdsPerformance(): Pair<String, BTThrowable?> {
    val param = App.me.serverParams()
    val res = onResponseHandel(apiClient.onExportGAdsPerformance(param))
    // The response holds an email address, returned to the caller. It is "" when the field is
    // missing or the call failed, so check the error before using it.
    val email = res.first?.get("email")?.asString ?: ""
    return Pair(email, res.second)
}

/**
 * This works like the account-wide export above, but for the one ad named by adKey.
 */
suspend fun RxServiceFactory.onExportGAdsItemMetrics(adKey: String): Pair<String, BTThrowable?> {
    val param = App.me.serverParams()
    val res = onResponseHandel(apiClient.onExportGAdsItemMetrics(adKey, param))
    val email = res.first?.get("email")?.asString ?: ""
    return Pair(email, res.second)
}

/**
 * method goes in the request body. The returned verification_id must be passed to onVerifyPhone
 * later.
 */
suspend fun RxServiceFactory.getVerificationCode(method: String): Pair<String, BTThrowable?> {
    val param = hashMapOf<String, Any>()
    param["method"] = method
    val response = onResponseHandel(apiClient.getVerificationCode(param, App.me.serverParams()))
    // A missing verification_id gives "", which callers should treat together with the returned
    // error.
    val id = response.first?.get("verification_id")?.asString ?: ""
    return Pair(id, response.second)
}

/**
 * Send the verificationId from getVerificationCode, with the code the user entered and the same
 * method.
 */
suspend fun RxServiceFactory.onVerifyPhone(
    code: String,
    verificationId: String,
    method: String
): Pair<Boolean, BTThrowable?> {
    val param = hashMapOf<String, Any>()
    param["code"] = code
    param["verification_id"] = verificationId
    param["method"] = method
    val response = onResponseHandel(apiClient.onVerifyPhone(param, App.me.serverParams()))
    // As with re-import, success means only that no error was reported. The response body is not
    // checked.
    return Pair(response.second == null, response.second)
}
