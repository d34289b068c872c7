/*
 * Start and end Long values from date_range_start and date_range_end, both defaulting to zero.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DateRange(
    @SerializedName("date_range_start")
    var start: Long = 0,

    @SerializedName("date_range_end")
    var end: Long = 0
) : Serializable
