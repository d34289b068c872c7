/*
 * Extension functions on RxServiceFactory that call apiClient for saved and target audiences, ad
 * creation and preview, budget, ad accounts, ad performance and ad drafts, and shape each JSON
 * reply into model objects or simple values. The Observable variants all follow one chain:
 * request, flatMap through convertObjectsStream into a (JsonObject?, BTThrowable?) pair, map into
 * the return type, then onErrorReturn, which runs the error through onHandleError and emits an
 * empty, null or false default. The suspend variants pass the call result to onResponseHandel and
 * shape the same kind of pair. Most calls add App.me.serverParams() to the request, and failures
 * travel back as a BTThrowable inside the returned value.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookAdInfoTemplateModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookDraftModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.CreateAdAccountModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookSettingAccountResponse
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.AdItemModel
import com.garmerel.boutir.model.FacebookAdPerformanceModel
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import okhttp3.ResponseBody

/**
 * Reads the "audiences" array and parses each element into SavedAudiencesModel with a new Gson
 * instance; a null result or a missing array gives an empty list, the cursor is always "", and a
 * throwable from convertObjectsStream is passed on next to whatever list was parsed.
 */
fun RxServiceFactory.getSaveAudiences(): Observable<DataRepository.ListResponse<SavedAudiencesModel>> {
    return apiClient.rxGetSaveAudiences(App.me.serverParams()).flatMap { responseBody: ResponseBody ->
        convertObjectsStream(responseBody)
    }.map { (result, throwable) ->
        val audienceList = result?.getAsJsonArray("audiences")?.map {
            Gson().fromJson(it, SavedAudiencesModel::class.java)
        } ?: emptyList()
        DataRepository.ListResponse(audienceList, "", throwable)
    }.onErrorReturn {
        // A request or parsing error thrown in the chain ends up here, so subscribers get an empty
        // list plus the handled throwable instead of an onError signal.
        val throwable = onHandleError(it)
        return@onErrorReturn DataRepository.ListResponse(
            emptyList<SavedAudiencesModel>(), "", throwable
        )
    }
}

/**
 * @return key of the created audience, empty when missing
 */
suspend fun RxServiceFactory.onCreateAudience(params: HashMap<String, Any?>): Pair<String, BTThrowable?> {
    // Unlike most requests here, the caller's params are sent as given, with no server params
    // merged in.
    val objectsList = apiClient.rxOnSaveAudience(params)
    val (result, throwable) = onResponseHandel(objectsList)
    val targetAudienceKey = result?.get("key")?.asString ?: ""
    return Pair(targetAudienceKey, throwable)
}

fun RxServiceFactory.searchCustomAudience(params: HashMap<String, String>): Observable<Pair<JsonObject?,
        BTThrowable?>> {
    // Server params are copied into the caller's map, which changes that map; a key present in
    // both ends up with the server value, so {"q": "a"} plus server params holds "q" and every
    // server key.
    val myParams = App.me.serverParams()
    myParams.forEach {
        params[it.key] = it.value
    }
    // The raw JsonObject is returned without model parsing, so callers read its fields themselves.
    return apiClient.rxSearchCustomAudience(params)
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }.onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn Pair(null, throwable)
        }
}


fun RxServiceFactory.onEditAudience(
    targetAudienceKey: String,
    params: HashMap<String, Any?>
): Observable<Pair<String, BTThrowable?>> {
    // The reply's "key" field becomes the first value; a missing field, a null result or a failed
    // request all give "".
    return apiClient.rxOnEditAudience(targetAudienceKey, params).flatMap { responseBody: ResponseBody ->
        convertObjectsStream(responseBody)
    }.map { (result, throwable) ->
        Pair(result?.get("key")?.asString ?: "", throwable)
    }.onErrorReturn {
        val throwable = onHandleError(it)
        return@onErrorReturn Pair("", throwable)
    }
}

fun RxServiceFactory.getFBTargetAudience(): Observable<DataRepository.SingleResponse<SettingAudienceResponse>> {
    val params = App.me.serverParams()
    // A null result gives a SingleResponse with a null model; otherwise the whole object is parsed
    // into SettingAudienceResponse.
    return apiClient.rxGetFBTargetAudience(params)
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, SettingAudienceResponse::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}

suspend fun RxServiceFactory.getEasySettingAudience(): DataRepository.SingleResponse<SettingAudienceResponse> {
    val params = App.me.serverParams()
    val objectsList = apiClient.getEasySettingAudience(params)
    val (result, throwable) = onResponseHandel(objectsList)
    // Here the result is parsed through asJsonObject, and a null result leaves the audience null.
    val audience = result?.let { Gson().fromJson(it.asJsonObject, SettingAudienceResponse::class.java) }
    return DataRepository.SingleResponse(audience, throwable)
}

suspend fun RxServiceFactory.onCreateAd(
    createAdFormModel: CreateAdFormModel, params: HashMap<String, Any?>
): Pair<Boolean, BTThrowable?> {
    // The dynamicEasySetting type goes to its own endpoint; every other type posts to the URL from
    // getCreateAdUrl, with server params sent as a separate argument.
    val objectsList = if (createAdFormModel.createAdType != CreateAdType.dynamicEasySetting) {
        var createAdUrl = createAdFormModel.createAdType.getCreateAdUrl()
        if (createAdFormModel.adKey != null) {
            // When an ad key is set, it is added as a path segment, so a URL "X" with key "k"
            // becomes "X/k".
            createAdUrl += "/${createAdFormModel.adKey}"
            apiClient.rxCreateAd(createAdUrl, params, App.me.serverParams())
        } else {
            apiClient.rxCreateAd(createAdUrl, params, App.me.serverParams())
        }
    } else {
        apiClient.onCreateFBEasySettingAd(
            params, App.me.serverParams()
        )
    }
    // Only the error decides the outcome; the reply body is ignored, so success is true exactly
    // when onResponseHandel gives no throwable.
    val (_, throwable) = onResponseHandel(objectsList)
    var success = true
    if (throwable != null) {
        success = false
    }
    return Pair(success, throwable)
}

fun RxServiceFactory.onExtendFacebookAd(
    adKey: String, params: HashMap<String, Any?>
): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.rxExtendFacebookAd(adKey, params, App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (_, throwable) ->
            Pair(throwable == null, throwable)
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn Pair(false, throwable)
        }
}

fun RxServiceFactory.onPreviewAd(
    requestPath: String, params: HashMap<String, Any?>
): Observable<Pair<String?, BTThrowable?>> {
    // The "preview" field is passed on as a nullable string, so a missing field gives null rather
    // than "".
    return apiClient.onPreviewAd(requestPath, params, App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }.map { (result, throwable) ->
            Pair(result?.get("preview")?.asString, throwable)
        }.onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn Pair(null, throwable)
        }
}


fun RxServiceFactory.getBudgetDetail(requestUrl: String)
        : Observable<Triple<String, String, BTThrowable?>> {
    return apiClient.getBudgetDetail(requestUrl, App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            Triple(
                result?.get("budget")?.asString ?: "",
                result?.get("currency")?.asString ?: "",
                throwable
            )
        }.onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn Triple("", "", throwable)
        }
}

suspend fun RxServiceFactory.getAdInfoTemplate(): DataRepository.SingleResponse<FacebookAdInfoTemplateModel> {
    val params = App.me.serverParams()
    val objectsList = apiClient.getAdInfoTemplate(params)
    val (result, throwable) = onResponseHandel(objectsList)
    // A null result leaves the template null; otherwise the object is parsed into
    // FacebookAdInfoTemplateModel.
    val template = result?.let { Gson().fromJson(it.asJsonObject, FacebookAdInfoTemplateModel::class.java) }
    return DataRepository.SingleResponse(template, throwable)
}


fun RxServiceFactory.getFacebookAdInfo(): Observable<DataRepository.SingleResponse<AdAccountInfoResponse>> {
    return apiClient.rxGetFacebookAdInfo(App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, AdAccountInfoResponse::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}

fun RxServiceFactory.getFBAccountBusiness(fbToken: String): Observable<DataRepository.ListResponse<FacebookBusinessModel>> {
    val params = App.me.serverParams()
    // The Facebook token is added to the server params map under "facebook_access_token" before
    // the request.
    params["facebook_access_token"] = fbToken
    return apiClient.getFBAccountBusiness(params)
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            val businessList = result?.getAsJsonArray("businesses")?.map {
                Gson().fromJson(it, FacebookBusinessModel::class.java)
            } ?: emptyList()
            DataRepository.ListResponse(businessList, "", throwable)
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.ListResponse(emptyList<FacebookBusinessModel>(), "", throwable)
        }
}

fun RxServiceFactory.onReConnectFBE(fbToken: String): Observable<DataRepository.SingleResponse<AdAccountModel>> {
    // The token goes in its own map, and the server params are sent as a separate argument.
    return apiClient.onReConnectFBE(hashMapOf("facebook_access_token" to fbToken), App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, AdAccountModel::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}

fun RxServiceFactory.getFacebookInfo(
    businessId: String, fbToken: String
): Observable<DataRepository.SingleResponse<FacebookSettingAccountResponse>> {
    val params = App.me.serverParams()
    // The token joins the server params, while businessId is passed to apiClient as its own
    // argument.
    params["facebook_access_token"] = fbToken
    return apiClient.getFacebookInfo(businessId, params)
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, FacebookSettingAccountResponse::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}

fun RxServiceFactory.createAdAccount(model: CreateAdAccountModel): Observable<DataRepository.SingleResponse<AdAccountModel>> {
    // Every model field is put in the map even when it is null, so the map always holds these ten
    // keys.
    val params = HashMap<String, Any?>()
    params["facebook_access_token"] = model.fbToken
    params["page_access_token"] = model.pageToken
    params["facebook_user_id"] = model.fbUserId
    params["fb_pixel"] = model.pixelId
    params["catalog_id"] = model.catalogId
    params["regular_business_manager_id"] = model.businessId
    params["primary_page_id"] = model.pageId
    params["page_name"] = model.pageName
    params["pixel_name"] = model.pixelName
    params["catalog_name"] = model.catalogName
    return apiClient.rxCreateAdAccount(params, App.me.serverParams())
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, AdAccountModel::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}

fun RxServiceFactory.getFacebookAdPerformance(
    filter: String, hits: Int, cursor: String = ""
): Observable<DataRepository.SingleResponse<FacebookAdPerformanceModel>> {
    // No server params are added here; the cursor defaults to "", and filter and hits are passed
    // through unchanged.
    return apiClient.getFacebookAdPerformance(filter, hits, cursor)
        .flatMap { responseBody: ResponseBody ->
            convertObjectsStream(responseBody)
        }
        .map { (result, throwable) ->
            DataRepository.SingleResponse(
                result?.let { Gson().fromJson(it, FacebookAdPerformanceModel::class.java) }, throwable
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            return@onErrorReturn DataRepository.SingleResponse(null, throwable)
        }
}


/**
 * @return List<FacebookDraftModel> -> draft from api, cursor for next page
 */
suspend fun RxServiceFactory.getFacebookDrafts(): DataRepository.ListResponse<FacebookDraftModel> {
    // Parses the "drafts" array and works out the next-page cursor from the "cursor", "more" and
    // "has_more" fields, in that order.
    val params = App.me.serverParams()
    val objectsList = apiClient.getFacebookDrafts(params = params)
    val (result, throwable) = onResponseHandel(objectsList)
    var nextPageCursor = ""
    val draftList = result?.getAsJsonArray("drafts")?.map {
        Gson().fromJson(it.asJsonObject, FacebookDraftModel::class.java)
    } ?: emptyList()
    if (result != null) {
        // A "cursor" value that cannot be read as a string throws UnsupportedOperationException;
        // it is logged and the cursor falls back to "".
        var cursor = if (result.has("cursor")) {
            try {
                result["cursor"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }
        if (result.has("more")) {
            // "0" means no more pages; kept as is when the value can't be read
            var more = "0"
            try {
                // A "more" of "0" becomes "", and any other value is used as the cursor.
                more = if (result["more"].asString == "0") "" else result["more"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            // Whenever "more" is present it replaces the "cursor" value, so {"cursor": "abc",
            // "more": "5"} gives "5" and {"cursor": "abc", "more": "0"} gives "".
            cursor = more
        }
        // "has_more" gates the cursor: {"cursor": "abc", "has_more": false} gives "", true gives
        // "abc", and an unreadable value logs and leaves "".
        if (result.has("has_more")) {
            try {
                if (result["has_more"].asBoolean) {
                    nextPageCursor = cursor
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            // Without "has_more", the cursor worked out above is used as given, so {"cursor":
            // "abc"} gives "abc".
            nextPageCursor = cursor
        }
    }
    // A null result gives an empty list with an empty cursor, together with the throwable.
    return DataRepository.ListResponse(draftList, nextPageCursor, throwable)
}

/**
 * @return first -> if delete success or not;
 * second -> BTThrowable
 */
suspend fun RxServiceFactory.deleteFacebookDrafts(draftKey: String?): Pair<Boolean, BTThrowable?> {
    val params = App.me.serverParams()
    // The draft key is passed on even when it is null.
    val objectsList = apiClient.deleteFacebookDrafts(draftKey, params)
    val (_, throwable) = onResponseHandel(objectsList)
    // Success is true exactly when onResponseHandel gives no throwable; the reply body is not
    // read.
    var success = true
    if (throwable != null) {
        success = false
    }
    return Pair(success, throwable)
}

/**
 * @return List<AdItemModel> -> all product for this fb ad
 */
suspend fun RxServiceFactory.getFacebookAdAllProducts(draftKey: String?): Pair<List<AdItemModel>, BTThrowable?> {
    val params = App.me.serverParams()
    val objectsList = apiClient.getFacebookAdAllProducts(draftKey, params)
    val (result, throwable) = onResponseHandel(objectsList)
    // Walks ad_model, then creative, then items; a missing level or a null result leaves
    // itemsArray null.
    val itemsArray = result?.getAsJsonObject("ad_model")?.getAsJsonObject("creative")?.getAsJsonArray("items")
    // A TypeToken is needed because the element type of a generic list is erased at runtime, and
    // Gson needs it to build AdItemModel objects.
    val type = object : TypeToken<java.util.ArrayList<AdItemModel>>() {}.type
    val productList = Gson().fromJson<List<AdItemModel>>(itemsArray, type)
    return Pair(productList, throwable)
}

/**
 * @return e-mail address the export is sent to
 */
suspend fun RxServiceFactory.onExportFBAdsPerformance(): Pair<String?, BTThrowable?> {
    val params = App.me.serverParams()
    val objectsList = apiClient.onExportFBAdsPerformance(params)
    val (result, throwable) = onResponseHandel(objectsList)
    // The "email" field is read as a string; a missing field or a null result gives "".
    var nextPageUrl = result?.get("email")?.asString ?: ""
    return Pair(nextPageUrl, throwable)
}

/**
 * @return Pair<true, null> mean save success
 */
suspend fun RxServiceFactory.saveFacebookDrafts(
    params: java.util.HashMap<String, Any?>
): Pair<Boolean, BTThrowable?> {
    val myParams = App.me.serverParams()
    // The draft params are sent as the body, and the server params as a separate argument.
    val objectsList = apiClient.saveFacebookDrafts(params, myParams)
    val (_, throwable) = onResponseHandel(objectsList)
    // Success is true exactly when onResponseHandel gives no throwable, so a caller sees
    // Pair(true, null) when the save works.
    var success = true
    if (throwable != null) {
        success = false
    }
    return Pair(success, throwable)
}
