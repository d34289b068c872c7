/*
 * Runs Retrofit calls that return raw response bodies and turns each reply into a Gson JsonObject
 * or a BTThrowable, then into typed results for the promo code, popular product, member and iPay88
 * screens. Endpoint methods start from App.me.serverParams(), add their own keys and pass the Call
 * to call(), which enqueues it and reports through a completion callback. The endpoint's callback
 * then builds a SingleResponse or ListResponse, or reads fields by hand. The shared defaultError
 * instance is reused across requests, and network failures overwrite its message. callDownLoadFile
 * writes the response stream to a file and returns its path instead of JSON.
 */
package com.garmerel.boutir.manager

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.store.models.IPayReturnTuple
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.model.SSMCustomerSummary
import com.garmerel.boutir.model.SSMProduct
import com.garmerel.boutir.model.SSMProductFilter
import com.garmerel.boutir.model.SubscriptionFeatureData
import com.garmerel.boutir.model.SubscriptionPromoData
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.FileUtils
import java.io.InputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataRepository {

    companion object {
        /**
         * Lazily created singleton; the nested SingleResponse and ListResponse factories parse
         * through this instance.
         */
        val shared: DataRepository by lazy {
            DataRepository()
        }
    }

    /**
     * One mutable instance handed out on several failure paths; onFailure rewrites its message, so
     * a later empty-body error can carry the text of an earlier network failure.
     */
    var defaultError = BTThrowable("Can't load data")

    val gson = Gson()

    // MARK: - Helper

    inline fun <reified T> parseObject(jsonObject: JsonObject): T = Gson().fromJson(jsonObject, T::class.java)

    /**
     * Each array element is read with asJsonObject, so a primitive or JSON null element throws
     * instead of being skipped.
     */
    inline fun <reified T> parseList(jsonArray: JsonArray): List<T> = jsonArray.map { parseObject(it.asJsonObject) }

    /**
     * Either field may be null; a cancelled call ends up with both null.
     */
    data class SingleResponse<T>(
            val result: T?,
            val throwable: BTThrowable?
    ) {
        companion object {
            inline fun <reified T> new(
                jsonObject: JsonObject?,
                throwable: BTThrowable?,
                fieldName: String = "results"
            ): SingleResponse<T> {
                // An empty fieldName parses the whole object; otherwise only the named child is
                // parsed, e.g. "customer" in {"customer":{...}}. A missing child gives a null
                // result without any error.
                val result = if (fieldName.isEmpty()) {
                    jsonObject?.let { DataRepository.shared.parseObject<T>(it.asJsonObject) }
                } else {
                    jsonObject?.get(fieldName)?.let { DataRepository.shared.parseObject<T>(it.asJsonObject) }
                }

                return SingleResponse(result, throwable)
            }
        }
    }

    data class ListResponse<T>(
            val results: List<T>,
            val cursor: String,
            val throwable: BTThrowable?
    ) {
        companion object {
            inline fun <reified T> new(
                jsonObject: JsonObject?,
                throwable: BTThrowable?,
                listFieldName: String = "results"
            ): ListResponse<T> {
                // A null json or a missing array gives an empty list, so callers must check
                // throwable to tell failure from an empty page.
                val results = jsonObject?.getAsJsonArray(listFieldName)?.let { DataRepository.shared.parseList<T>(it) } ?: listOf()
                // The three keys are checked in order and later ones override earlier ones; an
                // empty cursor means no further page. {"cursor":"abc","has_more":true} gives
                // "abc", the same with has_more false gives "", {"more":"0"} gives "" and
                // {"more":"5"} gives "5".
                var cursor = ""

                jsonObject?.let {
                    if (it.has("cursor")) {
                        // asString throws UnsupportedOperationException when the value is an
                        // object or JSON null; that case is logged and the cursor falls back to
                        // empty.
                        cursor = try {
                            it.get("cursor").asString
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            ""
                        }
                    }
                    if (it.has("more")) {
                        cursor = try {
                            if (it.get("more").asString == "0") {
                                ""
                            } else {
                                it.get("more").asString
                            }
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            "0"
                        }
                    }
                    if (it.has("has_more")) {
                        cursor = try {
                            // has_more does not supply a cursor itself; true keeps what cursor or
                            // more produced, false clears it.
                            if (it.get("has_more").asBoolean) cursor else ""
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            ""
                        }
                    }
                }

                return ListResponse(results, cursor, throwable)
            }
        }
    }

    /**
     * Callers get exactly one completion per request. An error body takes priority over a success
     * body, and a meta.code other than 200 is treated as an error even on HTTP 200.
     */
    fun call(call: Call<ResponseBody>, completion: (JsonObject?, BTThrowable?) -> Unit) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseString = response.body()?.string()
                val errorString = response.errorBody()?.string()

                // Retrofit fills errorBody only for non-2xx replies. The message is built as "msg
                // [code]", e.g. "Invalid token [401]". Without a meta object, or if parsing fails,
                // the raw error text is used with the HTTP status.
                if (errorString != null) {
                    try {
                        val json = Gson().fromJson(errorString, JsonObject::class.java)
                        json.getAsJsonObject("meta")?.let { meta ->
                            val code = meta["code"].asInt
                            // Without error_message the message is just " [code]".
                            var msg = ""
                            if (meta.has("error_message")) {
                                msg = meta["error_message"].asString
                            }
                            completion(null, BTThrowable("${msg} [${code}]", code))
                        } ?: completion(null, BTThrowable(errorString, response.code()))
                    } catch (e: Exception) {
                        completion(null, BTThrowable(errorString, response.code()))
                    }
                } else if (responseString != null) {
                    // An empty 200 body counts as a failure, so callers never receive a null json
                    // with a null error from this branch.
                    if (responseString.isEmpty() && response.code() == 200) {
                        completion(null, defaultError)
                    } else {
                        val json: JsonObject? = Gson().fromJson(responseString, JsonObject::class.java)
                        // Only bodies with a meta object are checked for an embedded code; any
                        // other JSON body is passed through whole as success.
                        if (json?.get("meta") is JsonObject) {
                            json.getAsJsonObject("meta")?.let { meta ->
                                val code = meta["code"].asInt
                                if (code != 200) {
                                    var msg = ""
                                    if (meta.has("error_message")) {
                                        msg = meta["error_message"].asString
                                    }
                                    completion(null, BTThrowable("${msg} [${code}]", code))
                                } else {
                                    completion(json, null)
                                }
                            } ?: completion(null, defaultError)
                        } else {
                            completion(json, null)
                        }
                    }
                } else {
                    completion(null, defaultError)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A cancelled call reports null json and null error, so callers such as getMembers
                // go on parsing and end up with empty results.
                if (call.isCanceled) {
                    completion(null, null)
                } else {
                    t.localizedMessage?.let { msg ->
                        LogManager.shared.info(msg)
                        // Changes the shared defaultError, which other requests also return.
                        defaultError.message = msg
                    }
                    completion(null, defaultError)
                }
            }
        })
    }

    /**
     * The body is read as a stream and saved through FileUtils; completion gets the saved path or
     * an error.
     */
    fun callDownLoadFile(call: Call<ResponseBody>, fileName: String?, completion: (String?, BTThrowable?) -> Unit) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val mBody : InputStream? = response.body()?.byteStream()
                val errorString = response.errorBody()?.string()

                if (errorString != null) {
                    try {
                        val json = Gson().fromJson(errorString, JsonObject::class.java)
                        json.getAsJsonObject("meta")?.let { meta ->
                            val code = meta["code"].asInt
                            // Unlike call(), error_message is read unconditionally; when it is
                            // absent the resulting exception is caught below and defaultError is
                            // reported.
                            val msg = meta["error_message"].asString
                            completion(null, BTThrowable("${msg} [${code}]", code))
                        } ?: completion(null, defaultError)
                    } catch (e: Exception) {
                        completion(null, defaultError)
                    }
                } else if (mBody != null) {
                    // Fallback name is the current milliseconds plus the enum name, e.g.
                    // "12345.PNG".
                    val orderName = "${System.currentTimeMillis()}.${Bitmap.CompressFormat.PNG}"
                    val name =
                            if (fileName != null) {
                                fileName
                            }
                            else {
                                orderName
                            }

                    val filePath = FileUtils.saveFileToFolder(fileName = name, sourceFile = mBody)
                    completion(filePath, null)
                }
                else {
                    completion(null, defaultError)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Cancellation is not told apart here, and the failure message is not copied into
                // defaultError.
                completion(null, defaultError)
            }
        })
    }

    // MARK: - Subscription

    fun checkSubscriptionPromoCode(code: String, completion: (SubscriptionPromoData?, Throwable?) -> Unit) {
        val params = App.me.serverParams()
        // referral_code becomes the promo data, and plan_features is attached only when both are
        // present. The throwable is passed on unchanged, so data may be null with or without an
        // error.
        call(APIClient.shared.main.checkSubscriptionPromoCode(code, params)) {  json, throwable ->

            val data = json?.get("referral_code")?.let {
                Gson().fromJson(it.asJsonObject, SubscriptionPromoData::class.java)
            }
            if (json != null) {
                val features = json.getAsJsonArray("plan_features")
                if (features != null && data != null) {
                    data.features = features.map {
                        Gson().fromJson(it.asJsonObject, SubscriptionFeatureData::class.java)
                    }
                }
            }
            completion(data, throwable)
        }
    }

    fun useSubscriptionPromoCode(code: String, completion: (Throwable?) -> Unit) {
        val params = App.me.serverParams()
        // The response body is ignored; only success or failure reaches the caller.
        call(APIClient.shared.main.useSubscriptionPromoCode(code, params)) {  _, throwable ->
            completion(throwable)
        }
    }

    // MARK: - Pop Item Analysis

    fun getPopularProducts(startDate: Long, endDate: Long, completion: (ListResponse<SSMProduct>) -> Unit) {
        // Always asks for the top 20 products by views; the range bounds are sent as decimal
        // strings of the given Longs.
        val params = App.me.serverParams()
        params["num_products"] = "20"
        params["sorted_by"] = "views"
        params["date_range_start"] = startDate.toString()
        params["date_range_end"] = endDate.toString()
        call(APIClient.shared.main.getPopularProducts(params)) {  json, error ->
            val response = ListResponse.new<SSMProduct>(json, error)
            completion(response)
        }
    }

    /**
     * Parses the default "results" array and any paging cursor into a ListResponse.
     */
    fun getPopularProductsFilter(completion: (ListResponse<SSMProductFilter>) -> Unit) {
        val params = App.me.serverParams()
        call(APIClient.shared.main.getPopularProductsFilter(params)) {  json, error ->
            val response = ListResponse.new<SSMProductFilter>(json, error)
            completion(response)
        }
    }

    // MARK: - Member

    fun getMembers(filterType: StatusType, filteredTotalMembers: Int, tierLevelId: String, totalSpending: Double = 0.0, cursor: String = "", hits: String = "20", completion: (List<SSMCustomer>, Int, String, BTThrowable?) -> Unit) {
        // A non-empty cursor requests a following page, while an empty one requests the first.
        // Spending and tier filters are added only when they narrow the result: a positive amount,
        // or a tier id that is neither empty nor the "all" identifier.
        val params = App.me.serverParams()
        params["filter"] = filterType.identifier
        if (cursor.isNotEmpty()) params["cursor"] = cursor
        params["hits"] = hits
        if (totalSpending > 0) params["minimum_net_spending"] = totalSpending.toString()
        if (tierLevelId != StatusType.all.identifier && tierLevelId.isNotEmpty()) {
            params["tier_level_id"] = tierLevelId
        }
        params["filtered_total_members"] = filteredTotalMembers.toString()
        call(APIClient.shared.main.getMembers(params)) {  json, throwable ->

            if (throwable != null) {
                // On error the caller gets an empty list, a zero count and no cursor.
                return@call completion(listOf(), 0, "", throwable)
            }

            val response = ListResponse.new<SSMCustomer>(json, throwable, "members")
            val summaryObject = json?.getAsJsonObject("summary")
            // The count comes from summary.filtered_total_members and defaults to 0; this local
            // shadows the parameter that was sent.
            val filteredTotalMembers = summaryObject?.get("filtered_total_members")?.asInt ?: 0
            completion(response.results, filteredTotalMembers, response.cursor, response.throwable)

        }
    }

    /**
     * Builds the full URL by hand, with purchase_history set to "1" or "0".
     */
    fun getMemberById(id: String, isLoadOrderHistory: Boolean = false, completion: (SingleResponse<SSMCustomer>) -> Unit) {
        val params = App.me.serverParams()

        val purchaseHistory = if (isLoadOrderHistory) "1" else "0"
        val requestURL = APIClient.shared.baseUrl + "people/" + id + "?purchase_history=" + purchaseHistory

        call(APIClient.shared.main.getMemberAndHistoryById(requestURL, params)) {  json, throwable ->

            val response = SingleResponse.new<SSMCustomer>(json, throwable, "customer")
            // order_summary sits beside "customer" in the reply and is attached to the parsed
            // customer only when both exist.
            response.result?.let { customer ->
                json?.getAsJsonObject("order_summary")?.let {
                    customer.summary = DataRepository.shared.parseObject<SSMCustomerSummary>(it)
                }
            }

            // For tier level
            App.me.account?.let { it ->
                if (it.isActivatedTier) {
                    // When the account has tiers activated, the customer's tier takes its
                    // conditionType from the first tier model of the account.
                    App.me.account?.tierModels?.let { it ->
                        response.result?.tier?.conditionType = it.first().conditionType
                    }
                }
            }

            completion(response)

        }
    }


    // MARK: - IPay88

    fun saveIPayPaymentOption(
            merchantCode: String,
            merchantKey: String,
            isEnable: Boolean,
            completion: (IPayReturnTuple?, Throwable?) -> Unit
    ) {
        // Server params are copied into a Map<String, Any> so that iPay88 can be serialized as a
        // JSON boolean; the map is sent as one JSON string.
        var params = hashMapOf<String, Any>()
        App.me.serverParams().forEach { (key, value) ->
            params[key] = value
        }
        params["iPay88_merchant_code"] = merchantCode
        params["iPay88_merchant_key"] = merchantKey
        params["iPay88"] = isEnable

        call(APIClient.shared.main.saveiPayPaymentOption(Gson().toJson(params))) {  json, throwable ->
            if (throwable != null) {
                return@call completion(null, throwable)
            }

            // The saved settings are read back from the reply, with missing fields defaulting to
            // empty strings and false.
            completion(IPayReturnTuple(
                    json?.get("iPay88_merchant_code")?.asString ?: "",
                    json?.get("iPay88_merchant_key")?.asString ?: "",
                    json?.get("iPay88")?.asBoolean ?: false,
            ), null)
        }
    }
}
