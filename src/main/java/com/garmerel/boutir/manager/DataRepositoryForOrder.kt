/*
 * Extension functions on DataRepository send order, review, reply and receiver requests through
 * APIClient.shared.main and hand the Gson-parsed result to a callback. Each function first merges
 * App.me.serverParams() into the caller's map, so that map is changed. The two list calls share
 * the same paging logic. It reduces the response's cursor, more and has_more fields to one
 * next-cursor string, which goes into a ListResponse together with any error.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.ReplyModel
import com.garmerel.boutir.model.ReviewModel
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable

fun DataRepository.onSearchOrder(
    params: HashMap<String, String>,
    completion: (DataRepository.ListResponse<OrderModel>) -> Unit,
) {
    // This changes the caller's map, and keys from serverParams overwrite any existing keys of the
    // same name.
    params.putAll(App.me.serverParams())
    call(APIClient.shared.main.onSearchOrders(params)) { response, error ->
        var cursor = ""
        // This starts as "0", so if reading "more" fails below, the cursor becomes "0" and the
        // "cursor" value is dropped.
        var more = "0"
        var nextCursor = ""
        // A null response or a missing "orders" array gives an empty list, and each element is
        // decoded with a new Gson instance.
        val result = response?.getAsJsonArray("orders")?.map {
            Gson().fromJson(it.asJsonObject, OrderModel::class.java)
        } ?: emptyList()
        if (response != null) {
            if (response.has("cursor")) {
                try {
                    // A value that can't be read as a string only logs an error, and cursor stays
                    // empty.
                    cursor = response.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            // A "more" value takes the place of the cursor
            if (response.has("more")) {
                try {
                    // A "0" becomes the empty string. For example, {"cursor":"abc","more":"0"}
                    // ends with cursor "", so no next page is passed on.
                    more = if (response.get("more").asString == "0") "" else response.get("more").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = more
            }
            // The cursor is only passed on when "has_more" is missing or true
            if (response.has("has_more")) {
                try {
                    // A false has_more leaves nextCursor empty even when a cursor was read, so
                    // {"cursor":"abc","has_more":false} gives "".
                    if (response.get("has_more").asBoolean) {
                        nextCursor = cursor
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                // With only {"cursor":"abc"} in the response, nextCursor is "abc".
                nextCursor = cursor
            }
        }
        // The error is passed along with whatever list was parsed. With no response, both the list
        // and nextCursor are empty.
        completion.invoke(
            DataRepository.ListResponse<OrderModel>(result, nextCursor, error)
        )

    }
}

fun DataRepository.getStoreReViews(
    params: HashMap<String, String>,
    completion: (DataRepository.ListResponse<ReviewModel>) -> Unit,
) {
    params.putAll(App.me.serverParams())
    call(APIClient.shared.main.getStoreReviews(params)) { response, error ->
        var cursor = ""
        var more = "0"
        var nextCursor = ""
        // The paging works as in onSearchOrder, but items come from the "reviews" array and decode
        // to ReviewModel.
        val result = response?.getAsJsonArray("reviews")?.map {
            Gson().fromJson(it.asJsonObject, ReviewModel::class.java)
        } ?: emptyList()
        if (response != null) {
            if (response.has("cursor")) {
                try {
                    cursor = response.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            // A "more" value takes the place of the cursor
            if (response.has("more")) {
                try {
                    more = if (response.get("more").asString == "0") "" else response.get("more").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = more
            }
            // The cursor is only passed on when "has_more" is missing or true
            if (response.has("has_more")) {
                try {
                    if (response.get("has_more").asBoolean) {
                        nextCursor = cursor
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                nextCursor = cursor
            }
        }
        completion.invoke(
            DataRepository.ListResponse<ReviewModel>(result, nextCursor, error)
        )

    }
}

fun DataRepository.onEditComment(
    replyId: String = "",
    params: HashMap<String, Any>,
    completion: (DataRepository.SingleResponse<ReplyModel>) -> Unit,
) {
    params.putAll(App.me.serverParams())
    // An empty replyId, the default, creates a new reply, and any other value edits that reply. In
    // both cases the params are sent as a JSON string body.
    if (replyId.isEmpty()) {
        call(APIClient.shared.main.addReply(Gson().toJson(params))) { response, error ->
            val result = response?.get("review_reply")?.let {
                Gson().fromJson(it.asJsonObject, ReplyModel::class.java)
            }
            completion.invoke(
                DataRepository.SingleResponse<ReplyModel>(result, error)
            )
        }
    } else {
        call(APIClient.shared.main.editReply(replyId, Gson().toJson(params))) { response, error ->
            val result = response?.get("review_reply")?.let {
                Gson().fromJson(it.asJsonObject, ReplyModel::class.java)
            }
            completion.invoke(
                DataRepository.SingleResponse<ReplyModel>(result, error)
            )
        }
    }
}

fun DataRepository.onEditReceiver(
    orderId: String,
    params: HashMap<String, Any>,
    completion: (error: BTThrowable?) -> Unit,
) {
    params.putAll(App.me.serverParams())
    // The response body is ignored and only the error reaches the callback, where null means the
    // call succeeded.
    call(APIClient.shared.main.editReceiver(orderId, Gson().toJson(params))) { _, error ->
        completion.invoke(error)
    }
}
