/*
 * Wraps one page of credit history: the account totals, that page's changes, and the paging fields
 * has_more and cursor.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AccountCreditHistoryResponse(
    @SerializedName("has_more")
    var hasMore: Boolean = false,
    var credit: AccountCreditModel,
    var changes: List<AccountCreditHistoryModel> = emptyList(),
    var cursor: String = ""
) : Serializable
