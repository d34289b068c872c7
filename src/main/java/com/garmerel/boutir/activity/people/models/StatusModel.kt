/*
 * One status filter option read from JSON, with optional start and end dates; isSelected is kept
 * outside the JSON keys, and statusType maps the raw type string to a StatusType.
 */
package com.garmerel.boutir.activity.people.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StatusModel(var type: String, @SerializedName("display_name")var displayName: String, @SerializedName("start_date") var startDate: String? = null,
                       @SerializedName("end_date") var endDate: String? = null, var obj: Any? = null): Serializable {

    var isSelected: Boolean = false

    val statusType: StatusType
        get() {
            return StatusType.typeOfName(type)
        }
}
