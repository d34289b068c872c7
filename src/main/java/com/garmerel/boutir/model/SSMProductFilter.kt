/*
 * Named date-range filter from Gson, with start and end times as longs and a selection flag.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMProductFilter : Serializable {

    @SerializedName("display_name")
    var title = ""

    @SerializedName("end_date")
    var endDate: Long = 0

    /**
     * Has no SerializedName and defaults to false.
     */
    var isSelected = false

    @SerializedName("start_date")
    var startDate: Long = 0

}
