/*
 * Extension functions on RxServiceFactory call the category endpoints of apiClient and turn each
 * reply into a SingleResponse or ListResponse of CategoryModel. Every function follows the same
 * path. It builds request params from App.me.serverParams(), makes the call, and passes the reply
 * through convertObjectsStream, which yields a pair: a JSON object and a second value that is
 * handed into the response unchanged. It then reads "product_categories" from that object and maps
 * it with Gson. A stream error is never emitted downstream, because onErrorReturn replaces it with
 * an empty response carrying the result of onHandleError.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.util.Common
import io.reactivex.rxjava3.core.Observable

/**
 * Uses the same endpoint as getCategories but maps the whole "product_categories" object to one
 * CategoryModel instead of reading its "children".
 */
fun RxServiceFactory.getCategoryTree(
): Observable<SingleResponse<CategoryModel>> {
    return apiClient.rxGetCategories(App.me.serverParams()).flatMap {
        convertObjectsStream(it)
    }.map {
        // When the reply has no object or no "product_categories" key, entry is null, so obj is
        // null while it.second is still passed on.
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = if ("".isEmpty()) {
            entry?.let{ json->
                Gson().fromJson(json.asJsonObject, CategoryModel::class.java)
            }
        } else {
            entry?.get("")?.let{ element->
                Gson().fromJson(element.asJsonObject, CategoryModel::class.java)
            }
        }

        SingleResponse<CategoryModel>(obj, it.second)
    }.onErrorReturn { e->
        SingleResponse<CategoryModel>(null, onHandleError(e))
    }
}

/**
 * Each element of the "children" array becomes one CategoryModel, in array order. A missing entry
 * or a missing array gives an empty list rather than null.
 */
fun RxServiceFactory.getCategories(): Observable<ListResponse<CategoryModel>> {
    return apiClient.rxGetCategories(App.me.serverParams()).flatMap {
        convertObjectsStream(it)
    }.map {
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = entry?.getAsJsonArray("children")?.map {e->
            Gson().fromJson(e.asJsonObject, CategoryModel::class.java)
        } ?: listOf()

        // "more" replaces "cursor"; the result is cleared unless "has_more" is true (or absent)
        val cursor = entry?.let { json->
            var cursor = ""
            // A value such as a JSON object makes asString throw UnsupportedOperationException.
            // That exception is only logged, and cursor stays "".
            if (json.has("cursor")) {
                try {
                    cursor = json.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            if (json.has("more")) {
                var more = "0"
                try {
                    // A "more" of "0" becomes "", and "p2" stays "p2". If reading fails, more
                    // keeps its initial "0" and cursor becomes "0".
                    more = if (json.get("more").asString == "0") "" else json.get("more").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = more
            }
            // Example: cursor "c1" and more "p2" give "p2" when has_more is true and "" when it is
            // false.
            if (json.has("has_more")) {
                var hasMore = false
                try {
                    // If has_more cannot be read, hasMore stays false, so the cursor is cleared.
                    hasMore = json.get("has_more").asBoolean
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                if (!hasMore) {
                    cursor = ""
                }
            }
            cursor
        } ?: ""

        ListResponse<CategoryModel>(obj, cursor, it.second)
    }.onErrorReturn { e->
        ListResponse<CategoryModel>(listOf(), "", onHandleError(e))
    }
}

fun RxServiceFactory.reorderCategories(categoryId: String, categoryIds: List<String>): Observable<SingleResponse<CategoryModel>> {
    // The server params are copied into a new map, so the keys added below go only into this
    // request.
    var params: MutableMap<String, Any> = hashMapOf()
    App.me.serverParams().forEach {
        params[it.key] = it.value as Any
    }
    // The ids list is sent as a list value in the order given.
    params["category_ids_list"] = categoryIds
    return apiClient.rxReorderCategories(categoryId, params).flatMap {
        convertObjectsStream(it)
    }.map {
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = if ("".isEmpty()) {
            entry?.let{ json->
                Gson().fromJson(json.asJsonObject, CategoryModel::class.java)
            }
        } else {
            entry?.get("")?.let{ element->
                Gson().fromJson(element.asJsonObject, CategoryModel::class.java)
            }
        }

        SingleResponse<CategoryModel>(obj, it.second)
    }.onErrorReturn { e->
        SingleResponse<CategoryModel>(null, onHandleError(e))
    }
}

fun RxServiceFactory.modifyCategory(categoryId: String, isVisible: Boolean, name: String): Observable<SingleResponse<CategoryModel>> {
    var params: MutableMap<String, Any> = hashMapOf()
    App.me.serverParams().forEach {
        params[it.key] = it.value as Any
    }
    // isVisible is sent as a Boolean, not as a string.
    params["is_visible"] = isVisible
    params["name"] = name
    return apiClient.rxModifyCategory(categoryId, params).flatMap {
        convertObjectsStream(it)
    }.map {
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = if ("".isEmpty()) {
            entry?.let{ json->
                Gson().fromJson(json.asJsonObject, CategoryModel::class.java)
            }
        } else {
            entry?.get("")?.let{ element->
                Gson().fromJson(element.asJsonObject, CategoryModel::class.java)
            }
        }

        SingleResponse<CategoryModel>(obj, it.second)
    }.onErrorReturn { e->
        SingleResponse<CategoryModel>(null, onHandleError(e))
    }
}

/**
 * Sends only the server params. The reply is parsed the same way as the other single-category
 * calls.
 */
fun RxServiceFactory.deleteCategory(categoryId: String): Observable<SingleResponse<CategoryModel>> {
    var params: MutableMap<String, Any> = hashMapOf()
    App.me.serverParams().forEach {
        params[it.key] = it.value as Any
    }
    return apiClient.rxDeleteCategory(categoryId, params).flatMap {
        convertObjectsStream(it)
    }.map {
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = if ("".isEmpty()) {
            entry?.let{ json->
                Gson().fromJson(json.asJsonObject, CategoryModel::class.java)
            }
        } else {
            entry?.get("")?.let{ element->
                Gson().fromJson(element.asJsonObject, CategoryModel::class.java)
            }
        }

        SingleResponse<CategoryModel>(obj, it.second)
    }.onErrorReturn { e->
        SingleResponse<CategoryModel>(null, onHandleError(e))
    }
}

fun RxServiceFactory.createCategory(parentId: String?, name: String): Observable<SingleResponse<CategoryModel>> {
    var params = App.me.serverParams() as MutableMap<String, String>
    // A null parentId is sent as "all_cats".
    params["parent_id"] = parentId ?: "all_cats"
    params["name"] = name
    return apiClient.rxCreateCategories(params).flatMap {
        convertObjectsStream(it)
    }.map {
        var entry: JsonObject? = it.first?.getAsJsonObject("product_categories")

        val obj = if ("".isEmpty()) {
            entry?.let{ json->
                Gson().fromJson(json.asJsonObject, CategoryModel::class.java)
            }
        } else {
            entry?.get("")?.let{ element->
                Gson().fromJson(element.asJsonObject, CategoryModel::class.java)
            }
        }

        SingleResponse<CategoryModel>(obj, it.second)
    }.onErrorReturn { e->
        SingleResponse<CategoryModel>(null, onHandleError(e))
    }
}
