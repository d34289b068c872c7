/*
 * Extension functions on RxServiceFactory that send product, category, account-item and Instagram
 * requests and wrap the replies in DataRepository response types. Each one starts from
 * App.me.serverParams(), adds its endpoint keys and calls apiClient. The Rx versions pass the
 * reply through convertObjectsStream and then a mapper, and most turn errors into a response
 * carrying onHandleError's result. The suspend versions hand the call to onResponseHandel, which
 * yields a pair of JSON body and BTThrowable, then parse the body with Gson. Threading differs per
 * function: some subscribe on io and observe on main, some only subscribe on io, and some set no
 * scheduler.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.IgItemResponse
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Adds draft=1, the account id as userid and the search text as query to the server params. There
 * is no onErrorReturn here, so failures reach the subscriber as onError. Only subscribeOn is set,
 * so results are delivered on the emitting thread.
 */
fun RxServiceFactory.searchProduct(
    searchText: String,
    accountId: String
): Observable<DataRepository.ListResponse<ProductModel>> {
    // The map is written to with indexing, so serverParams must return a mutable map.
    var params = App.me.serverParams()
    params["draft"] = "1"
    params["userid"] = accountId
    params["query"] = searchText
    return this.apiClient.rxSearchProduct(params)
        .flatMap(this::convertObjectsStream)
        .map(SearchProductMapper)
        .subscribeOn(Schedulers.io())
}

/**
 * Sends the same request as searchProduct but maps the reply into a single ProductListResult. Any
 * error becomes a SingleResponse with a null result and the handled throwable. No scheduler is set
 * here.
 */
fun RxServiceFactory.searchProducts(
    searchText: String,
    accountId: String
): Observable<DataRepository.SingleResponse<ProductListResult>> {
    var params = App.me.serverParams()
    params["draft"] = "1"
    params["userid"] = accountId
    params["query"] = searchText
    return this.apiClient.rxSearchProduct(params)
        .flatMap(this::convertObjectsStream)
        .map(SearchProductsMapper)
        .onErrorReturn {
            return@onErrorReturn DataRepository.SingleResponse(null, this.onHandleError(it))
        }
}

/**
 * The default of 0 leaves out the "hits" key entirely. For example, hits=30 sends "hits"="30".
 * Errors are not caught here.
 */
fun RxServiceFactory.getReorderProducts(hits: Int = 0): Observable<DataRepository.ListResponse<ProductModel>> {
    var params = App.me.serverParams()
    if (hits != 0) {
        params["hits"] = hits.toString()
    }
    return this.apiClient.rxGetSimpleAccountItems(params)
        .flatMap(this::convertObjectsStream)
        .map(GetReorderProductsMapper())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * The category goes into the URL query string, not into params. Passing isFilterUnPublish=true
 * adds status=published. Errors are not caught and no scheduler is set.
 */
fun RxServiceFactory.getSimpleAccountItems(
    categoryId: String = "", isFilterUnPublish: Boolean = true
): Observable<DataRepository.ListResponse<ProductModel>> {
    val params = App.me.serverParams()
    if (isFilterUnPublish) {
        params["status"] = "published"
    }
    // For example, categoryId "12" gives "get_simple_account_items?category_id=12". The id is
    // inserted as is, without encoding.
    val url = if (categoryId.isNotEmpty()) {
        "get_simple_account_items?category_id=$categoryId"
    } else {
        "get_simple_account_items"
    }
    return this.apiClient.rxGetSimpleActionItems(url, params)
        .flatMap(this::convertObjectsStream)
        .map(GetSimpleAccountItemsMapper())
}

/**
 * Builds the same URL and params as getSimpleAccountItems, but awaits the call instead of
 * returning an Observable.
 */
suspend fun RxServiceFactory.getSimpleAccountItem(
    categoryId: String = "", isFilterUnPublish: Boolean = true
): DataRepository.ListResponse<ProductModel> {
    var params = App.me.serverParams()
    if (isFilterUnPublish) {
        params["status"] = "published"
    }
    val url = if (categoryId.isNotEmpty()) {
        "get_simple_account_items?category_id=$categoryId"
    } else {
        "get_simple_account_items"
    }

    val error: Pair<JsonObject?, BTThrowable?> = onResponseHandel(apiClient.getSimpleActionItems(url, params))

    // Each element of "items" is parsed as a ProductModel with a new Gson instance. If the body is
    // null or has no "items", the list is empty.
    return DataRepository.ListResponse(error.first?.getAsJsonArray("items")?.map {
        Gson().fromJson(it.asJsonObject, ProductModel::class.java)
    } ?: listOf(), run {
        // The cursor is built in three steps, and later steps overwrite earlier ones. First it
        // takes "cursor". Then "more" replaces it: "0" becomes empty, any other value is used as
        // is. Last, a false "has_more" clears it. For example, {cursor:"abc", has_more:true} gives
        // "abc", {cursor:"abc", more:"5"} gives "5", and {cursor:"abc", more:"0"} gives "".
        var cursor: String = ""
        error.first?.let { jsonObject ->
            cursor = run {
                // The catch covers values that cannot be read as a string, such as a JSON object
                // or JSON null. In that case it logs and falls back to an empty cursor.
                try {
                    if (jsonObject.has("cursor")) {
                        jsonObject.get("cursor").asString
                    } else  ""
                } catch (err: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    ""
                }
            }
            try {
                if (jsonObject.has("more")) {
                    cursor = if (jsonObject.get("more").asString == "0") {
                        ""
                    } else {
                        jsonObject.get("more").asString
                    }
                }
            } catch (err: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                // A "more" value that cannot be read as a string sets the cursor to "0", not to an
                // empty string.
                cursor = "0"
            }
            try {
                if (jsonObject.has("has_more")) {
                    cursor = if (jsonObject.get("has_more").asBoolean) {
                        cursor
                    } else {
                        ""
                    }
                }
            } catch (err: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                cursor = ""
            }
        }
        cursor
    }, error.second)
}

/**
 * Calls the categories endpoint with only the server params. The mapper builds the CategoryModel
 * result.
 */
fun RxServiceFactory.checkAddedProductForChildStore(): Observable<DataRepository.SingleResponse<CategoryModel>> {
    return this.apiClient.rxGetCategories(App.me.serverParams())
        .flatMap(this::convertObjectsStream)
        .map(CheckAddedProductForChildStoreMapper())
        .onErrorReturn {
            return@onErrorReturn DataRepository.SingleResponse(null, this.onHandleError(it))
        }
}

/**
 * Copies the server params into the caller's own map, so that map is changed and server keys
 * overwrite any caller keys with the same name. On error the Int in the pair is -1.
 */
fun RxServiceFactory.getAccountItems(params: HashMap<String, String>): Observable<Pair<DataRepository.SingleResponse<ProductListResult>, Int>> {
    val params1 = App.me.serverParams()
    for (entry in params1) {
        params[entry.key] = entry.value
    }
    return this.apiClient.rxGetAccountItems(params)
        .flatMap(this::convertObjectsStream)
        .map(GetAccountItemsMapper())
        .onErrorReturn {
            return@onErrorReturn Pair(DataRepository.SingleResponse(null, this.onHandleError(it)), -1)
        }
}

/**
 * The map is typed Map<String, Any> because "ranks" holds a list of maps, not a string. The server
 * params are copied in first and "ranks" is added last. An error gives Pair(false, throwable).
 */
fun RxServiceFactory.updateProductRanks(ranks: List<Map<String, String>>): Observable<Pair<Boolean, BTThrowable?>> {
    val params = mutableMapOf<String, Any>()
    params.putAll(App.me.serverParams())
    params["ranks"] = ranks
    return this.apiClient.rxUpdateProductRanks(params)
        .flatMap(this::convertObjectsStream)
        .map(UpdateProductRanksMapper)
        .onErrorReturn {
            return@onErrorReturn Pair(false, this.onHandleError(it))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Copies the server params into a new map instead of writing into the one returned.
 * "get_categories" is sent only when includCate is non-null, and "remove_old_cat_filter" is always
 * sent with its own name as the value.
 */
fun RxServiceFactory.getProductCommonFilter(includCate: String? = null): Observable<DataRepository.SingleResponse<ProductFilterResponse>> {
    val params = hashMapOf<String, String>()
    for (entry in App.me.serverParams()) {
        params[entry.key] = entry.value
    }
    includCate?.let {
        params["get_categories"] = it
    }
    params["remove_old_cat_filter"] = "remove_old_cat_filter"
    return this.apiClient.rxGetProductFilter(params)
        .flatMap(this::convertObjectsStream)
        .map(GetProductCommonFilterMapper())
        .onErrorReturn {
            return@onErrorReturn DataRepository.SingleResponse(null, this.onHandleError(it))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends the caller's map exactly as given; no server params are merged in here.
 */
fun RxServiceFactory.onSaveFab(params: HashMap<String, String>): Observable<Pair<Boolean, BTThrowable?>> {
    return this.apiClient.rxSaveFab(params)
        .flatMap(this::convertObjectsStream)
        .map(OnSaveFabMapper())
        .onErrorReturn {
            return@onErrorReturn Pair(false, this.onHandleError(it))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * The group name is passed to apiClient separately from the params. Server params are merged into
 * the caller's map. An error gives an empty list, an empty cursor and the handled throwable.
 */
fun RxServiceFactory.onGroupSearchProduct(groupName: String, params: HashMap<String, String>): Observable<DataRepository.ListResponse<ProductModel>> {
    val params1 = App.me.serverParams()
    for (entry in params1) {
        params[entry.key] = entry.value
    }
    return this.apiClient.onGroupSearchProduct(groupName, params)
        .flatMap(this::convertObjectsStream)
        .map(OnGroupSearchProductMapper())
        .onErrorReturn {
            return@onErrorReturn DataRepository.ListResponse(listOf(), "", this.onHandleError(it))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Because the literal "result" is not empty, the first branch never runs. The model is always
 * parsed from the body's "result" member, and a missing member gives null. A non-object value
 * there, including JSON null, makes asJsonObject throw.
 */
suspend fun RxServiceFactory.getInstagramInfo(): DataRepository.SingleResponse<InstagramInfoModel> {
    val params = App.me.serverParams()
    val error: Pair<JsonObject?, BTThrowable?> = onResponseHandel(apiClient.getInstagramInfo(params))

    return DataRepository.SingleResponse<InstagramInfoModel>(run {
        if ("result".isEmpty() == true) {
            if (error.first == null) null else DataRepository.shared.gson.fromJson(
                error.first as JsonObject, InstagramInfoModel::class.java
            )
        } else {
            val result = error.first?.get("result")
            if (result == null) null else DataRepository.shared.gson.fromJson(
                result.asJsonObject, InstagramInfoModel::class.java
            )
        }
    }, error.second)
}

/**
 * Rx counterpart of getInstagramInfo. Its parsing is left to RxGetInstagramInfoMapper, and errors
 * become a SingleResponse with a null result.
 */
fun RxServiceFactory.rxGetInstagramInfo(): Observable<DataRepository.SingleResponse<InstagramInfoModel>> {
    return this.apiClient.rxGetInstagramInfo(App.me.serverParams())
        .flatMap(this::convertObjectsStream)
        .map(RxGetInstagramInfoMapper())
        .onErrorReturn {
            return@onErrorReturn DataRepository.SingleResponse(null, this.onHandleError(it))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends the code and state values and parses the reply from "result", the same way as
 * getInstagramInfo.
 */
suspend fun RxServiceFactory.onIGOauth(state: String, code: String): DataRepository.SingleResponse<InstagramInfoModel> {
    val params = App.me.serverParams()
    params["code"] = code
    params["state"] = state
    val error: Pair<JsonObject?, BTThrowable?> = onResponseHandel(apiClient.onIGOauth(params))

    return DataRepository.SingleResponse<InstagramInfoModel>(run {
        if ("result".isEmpty() == true) {
            if (error.first == null) null else DataRepository.shared.gson.fromJson(
                error.first as JsonObject, InstagramInfoModel::class.java
            )
        } else {
            val result = error.first?.get("result")
            if (result == null) null else DataRepository.shared.gson.fromJson(
                result.asJsonObject, InstagramInfoModel::class.java
            )
        }
    }, error.second)
}

/**
 * "cursor" is sent only when it is non-empty, so the first page omits it. "hits" is always sent
 * and defaults to "20". The reply's "result" is parsed as an IgItemResponse.
 */
suspend fun RxServiceFactory.getInstagramMedia(cursor: String = "", hits: String = "20"): DataRepository.SingleResponse<IgItemResponse> {
    val params = App.me.serverParams()
    params["hits"] = hits
    if (cursor.count() > 0) {
        params["cursor"] = cursor
    }
    val error: Pair<JsonObject?, BTThrowable?> = onResponseHandel(apiClient.getInstagramMedia(params))

    return DataRepository.SingleResponse<IgItemResponse>(run {
        if ("result".isEmpty() == true) {
            if (error.first == null) null else DataRepository.shared.gson.fromJson(
                error.first as JsonObject, IgItemResponse::class.java
            )
        } else {
            val result = error.first?.get("result")
            if (result == null) null else DataRepository.shared.gson.fromJson(
                result.asJsonObject, IgItemResponse::class.java
            )
        }
    }, error.second)
}


/**
 * Same request shape and "result" parsing as getInstagramInfo, on the disconnect endpoint.
 */
suspend fun RxServiceFactory.onDisconnectInstagram(): DataRepository.SingleResponse<InstagramInfoModel> {
    val params = App.me.serverParams()
    val error: Pair<JsonObject?, BTThrowable?> = onResponseHandel(apiClient.onDisconnectInstagram(params))

    return DataRepository.SingleResponse<InstagramInfoModel>(run {
        if ("result".isEmpty() == true) {
            if (error.first == null) null else DataRepository.shared.gson.fromJson(
                error.first as JsonObject, InstagramInfoModel::class.java
            )
        } else {
            val result = error.first?.get("result")
            if (result == null) null else DataRepository.shared.gson.fromJson(
                result.asJsonObject, InstagramInfoModel::class.java
            )
        }
    }, error.second)
}

/**
 * Returns the photo id, the serving URL and the error. Each missing field becomes an empty string.
 */
suspend fun RxServiceFactory.addIGPhoto(imageUrl: String): Triple<String, String, BTThrowable?> {
    val params = App.me.serverParams()
    params["item_url"] = imageUrl

    val error = onResponseHandel(apiClient.addIGPhoto(params))
    return Triple(error.first?.get("item_photo_id")?.asString ?: "", error.first?.get("servingUrl")?.asString ?: "", error.second)
}

/**
 * Merges the server params into the caller's map. Since the literal "item" is non-empty, the
 * product is always read from result.item.
 */
suspend fun RxServiceFactory.addPhotoToExistingProduct(params: HashMap<String, String>): Pair<Int, BTThrowable?> {
    val serverParams = App.me.serverParams()
    for (entry in serverParams) {
        params[entry.key] = entry.value
    }

    val error = onResponseHandel(apiClient.addPhotoToExistingProduct(params))

    val item = DataRepository.SingleResponse<ProductModel>(run {
        val resultJson = error.first?.get("result")?.asJsonObject
        if ("item".isEmpty() == true) {
            if (resultJson == null) null else DataRepository.shared.gson.fromJson(
                resultJson as JsonObject, ProductModel::class.java
            )
        } else {
            val itemJson = resultJson?.get("item")
            if (itemJson == null) null else DataRepository.shared.gson.fromJson(
                itemJson.asJsonObject, ProductModel::class.java
            )
        }
    }, error.second)

    // Only the photo count is returned. For example, an item with 3 itemPhotos gives Pair(3,
    // null), and a missing item or missing photos gives 0.
    return Pair(item.result?.itemPhotos?.size ?: 0, item.throwable)
}
