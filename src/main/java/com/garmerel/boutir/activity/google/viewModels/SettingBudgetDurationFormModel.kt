/*
 * Serializable state of a budget duration form: start date defaulting to today, optional end date,
 * budget and three flags.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.utils.getToday
import java.io.Serializable
import java.util.Date

data class SettingBudgetDurationFormModel(
    var startDate: Date = getToday(),
    var endDate: Date? = null,
    var budget: Int = 0
) : Serializable {
    /**
     * These body flags sit outside the primary constructor, so copy, equals, hashCode and toString
     * ignore them.
     */
    var isStartNow: Boolean = false
    var isEnableStartDate: Boolean = true
    var isNever: Boolean = true
}
