package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.store.models.PromotionCardModel
import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable

suspend fun RxServiceFactory.getProvinceList(country: String): DataRepository.ListResponse<NewStateProvinceModel> {
    val serverParameters = App.me.serverParams()
    val response = apiClient.getProvinceList("get_region_list?country=${country}", serverParameters)
    val (result, throwable) = onResponseHandel(response)
    var results: List<NewStateProvinceModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("regions")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<NewStateProvinceModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, NewStateProvinceModel::class.java))
        }
        results = stateProvince
    }
    // When the response has no result, the list is empty and the cursor is "".
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)

    // Run for its side effect: every region is flagged as a province, while getCityList leaves its
    // entries unflagged.
    resHandel.results.map { it.province = true }

    return resHandel
}

suspend fun RxServiceFactory.getCityList(regionId: String): DataRepository.ListResponse<NewStateProvinceModel> {
    val serverParameters = App.me.serverParams()
    val response = apiClient.getCityList("get_locality_list?region=${regionId}", serverParameters)
    val (result, throwable) = onResponseHandel(response)
    var results: List<NewStateProvinceModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("localities")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<NewStateProvinceModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, NewStateProvinceModel::class.java))
        }
        results = stateProvince
    }
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)
    return resHandel
}

suspend fun RxServiceFactory.getReturnPolicyTemplate(type: ReturnPolicyType): Pair<String, BTThrowable?> {
    val serverParameters = App.me.serverParams()
    serverParameters.put("type", type.apiParam)
    val response = apiClient.getReturnPolicyTemplate(serverParameters)
    val (result, throwable) = onResponseHandel(response)
    if (throwable != null) {
        // Both an error and a missing "template" give "", so only the throwable tells them apart.
        return Pair("", throwable)
    }
    return Pair(result?.get("template")?.asString ?: "", null)
}

suspend fun RxServiceFactory.getPromotionCard(
    currency: String,
    plan: String,
    groups: List<String>,
    keyword: List<String>,
    paymentMethod: List<String>,
    hit: Int = 1,
    offset: Int = 0
): Pair<PromotionCardModel?, BTThrowable?> {
    val serverParameters = HashMap<String, String>()
    App.me.serverParams().entries.forEach { item ->
        serverParameters[item.key] = item.value
    }
    var url = "promotion/promotion_card?hits=$hit&currency=$currency&plan=$plan&offset=$offset"
    // Each entry adds its own repeated query key, so ["a","b"] gives "&group=a&group=b". An empty
    // list adds nothing.
    if (groups.isNotEmpty()) {
        groups.forEach {
            url += "&group=$it"
        }
    }
    if (keyword.isNotEmpty()) {
        keyword.forEach {
            url += "&keyword=$it"
        }
    }
    if (paymentMethod.isNotEmpty()) {
        paymentMethod.forEach {
            url += "&payment_method=$it"
        }
    }

    val response = apiClient.getPromotionCard(url, App.me.serverParams())
    val (result, throwable) = onResponseHandel(response)
    var results: List<PromotionCardModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("cards")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<PromotionCardModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, PromotionCardModel::class.java))
        }
        results = stateProvince
    }
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)

    val card = resHandel.results.firstOrNull()
    // Only a title that is present and empty discards the card; a null title keeps it. The
    // throwable is passed through either way.
    if (card?.title?.isEmpty() == true) {      // 無效 Promotion Card
        return Pair(null, resHandel.throwable)
    }
    return Pair(card, resHandel.throwable)
}

// Next-page cursor of a list response: "more" replaces "cursor" when present,
// and a false "has_more" leaves the cursor empty.
private fun parseCursor(jsonObject: JsonObject?): String {
    var cursor = ""
    if (jsonObject != null) {
        var value = if (jsonObject.has("cursor")) {
            try {
                jsonObject.get("cursor").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }
        // A present "more" overrides "cursor", and "0" means no next page. For example,
        // {"cursor":"a","more":"0"} gives "".
        if (jsonObject.has("more")) {
            // If "more" cannot be read as a string, this "0" is kept and becomes the cursor.
            var more = "0"
            try {
                more = if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            value = more
        }
        // A false "has_more" discards any cursor found. Without "has_more", the cursor is used as
        // is, so {"cursor":"a"} gives "a".
        if (jsonObject.has("has_more")) {
            try {
                if (jsonObject.get("has_more").asBoolean) {
                    cursor = value
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            cursor = value
        }
    }
    return cursor
}
