/*
 * Gson-mapped member counts for one statistics entry over an optional date range.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Members(
    var index: Int = 0,
    @SerializedName("total_members")
    var totalMembers: Int = 0,
    @SerializedName("new_members")
    var newMembers: Int = 0,
    var dateRange: DateRange? = null

): Serializable {
    /**
     * This is a body property, so data-class equals, hashCode and copy ignore it.
     */
    val dataType = StatisticsModelType.MemberDataType
}
