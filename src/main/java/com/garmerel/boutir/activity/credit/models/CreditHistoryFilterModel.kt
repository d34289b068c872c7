/*
 * Credit history filter read from JSON through its Gson field names; the category string drives
 * both checks, and a default instance counts as the "all" filter.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CreditHistoryFilterModel(
    @SerializedName("category")
    var category: String = "all",
    @SerializedName("display_name")
    var displayName: String = "",
    @SerializedName("exportable")
    var exportable: Boolean = false
) : Serializable {

    fun isReserved() = category == "reserved"

    fun isFilterAll() = category == "all"
}
