package com.garmerel.boutir.activity.promotion.Campaign

import com.garmerel.boutir.utils.initDateByDay

import java.util.Date

/** Function of getting today's date through [initDateByDay] with its default values. */
internal object TodayDateProvider : () -> Date {
    /**
     * A new Date is taken on every call, so the value follows the current day.
     */
    override fun invoke() = initDateByDay(Date())
}
