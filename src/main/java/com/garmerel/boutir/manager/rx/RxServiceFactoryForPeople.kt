/*
 * Two RxServiceFactory extensions load pages of SSMCustomer members. getMembers returns an
 * Observable, and onSearchMember suspends. Each fills the map from App.me.serverParams() with
 * paging and filter keys, calls apiClient, and maps the "members" array through Gson. Each derives
 * the next cursor from the "cursor", "more" and "has_more" keys, read in that order. Callers pass
 * the returned cursor back to fetch the next page.
 */
package com.garmerel.boutir.manager.rx

import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.util.Common
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable

/**
 * The Int in the result is summary.filtered_total_members, or 0 when absent. Any error becomes an
 * empty page with count 0, so subscribers never receive onError.
 */
fun RxServiceFactory.getMembers(filterType: StatusType,filteredTotalMembers: Int, tierLevelId: String, totalSpending: Double = 0.0, cursor: String = "", hits: String = "20"): Observable<Pair<ListResponse<SSMCustomer>, Int>> {
    val params = App.me.serverParams()
    params["filter"] = filterType.identifier
    if (cursor.isNotEmpty()) {
        params["cursor"] = cursor
    }
    params["hits"] = hits

    // The spending filter is sent only when positive, so the default 0.0 omits it.
    if (totalSpending > 0.0) {
        params["minimum_net_spending"] = totalSpending.toString()
    }
    // An empty tier id, or one equal to the "all" identifier, sends no tier filter.
    if (tierLevelId != StatusType.all.identifier && tierLevelId.isNotEmpty()) {
        params["tier_level_id"] = tierLevelId
    }

    params["filtered_total_members"] = "${filteredTotalMembers}"

    return apiClient.getMembers(params)
            .flatMap { responseBody -> convertObjectsStream(responseBody) }
            .map {
                // A missing response object or "members" array yields an empty list rather than a
                // failure.
                Pair(ListResponse(it.first?.getAsJsonArray("members")?.map { Gson().fromJson(it.asJsonObject, SSMCustomer::class.java) } ?: emptyList(), it.first?.let {
                    var nextCursor = ""
                    // A cursor value that cannot be read as a string is logged and leaves
                    // nextCursor empty.
                    if (it.has("cursor")) {
                        try {
                            nextCursor = it["cursor"].asString
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                        }
                    }
                    if (it.has("more")) {
                        try {
                            // "more" overrides "cursor". For example, cursor "abc" with more "0"
                            // gives "", and with more "x9" gives "x9".
                            nextCursor = if (it["more"].asString == "0") "" else it["more"].asString
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            // An unreadable "more" sets the cursor to "0", which is non-empty.
                            nextCursor = "0"
                        }
                    }
                    if (it.has("has_more")) {
                        try {
                            // has_more false clears any cursor found so far, and true keeps it.
                            // For example, cursor "abc" with has_more false gives "".
                            nextCursor = if (it["has_more"].asBoolean) nextCursor else ""
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            // An unreadable "has_more" also ends paging.
                            nextCursor = ""
                        }
                    }
                    nextCursor
                } ?: "", it.second), it.first?.getAsJsonObject("summary")?.get("filtered_total_members")?.asInt ?:0)
            }
            .onErrorReturn {
                // onHandleError's result fills the page's third field in place of the response's
                // second value.
                Pair(ListResponse(emptyList(), "", onHandleError(it)), 0)
            }
}

/**
 * This builds the same cursor as getMembers, but sends "query" and no filters.
 */
suspend fun RxServiceFactory.onSearchMember(searchText: String, cursor: String = "", hits: String = "20"): ListResponse<SSMCustomer> {
    val params = App.me.serverParams()
    params["hits"] = hits
    if (cursor.isNotEmpty()) {
        params["cursor"] = cursor
    }
    params["query"] = searchText

    return onResponseHandel(apiClient.onSearchMember(params)).run {
                ListResponse(this.first?.getAsJsonArray("members")?.map { Gson().fromJson(it.asJsonObject, SSMCustomer::class.java) } ?: emptyList(), this.first?.let {
                    var nextCursor = ""
                    if (it.has("cursor")) {
                        try {
                            nextCursor = it["cursor"].asString
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                        }
                    }
                    if (it.has("more")) {
                        try {
                            nextCursor = if (it["more"].asString == "0") "" else it["more"].asString
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            nextCursor = "0"
                        }
                    }
                    if (it.has("has_more")) {
                        try {
                            nextCursor = if (it["has_more"].asBoolean) nextCursor else ""
                        } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            nextCursor = ""
                        }
                    }
                    nextCursor
                } ?: "", this.second)
            }

}
