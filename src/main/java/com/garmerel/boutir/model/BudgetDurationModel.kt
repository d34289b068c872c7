/*
 * Describes an ad budget's active duration, start offset and daily amounts. Two preset factories
 * build it, and both take their minimum and daily amounts from adBudgetDailyAmount.
 */
package com.garmerel.boutir.model

import java.io.Serializable

/**
 * Both presets use this value as their minimum and daily amount, so changing it changes both at
 * once.
 */
val adBudgetDailyAmount = 30

data class BudgetDurationModel(
    var dateSpace: Int, //生效天數
    var offSet: Int, //avaliable日期 到 啟用日期
    var minDailyAmount: Int, //最低金額
    var dailyAmount: Int // 每日預算
) : Serializable {

    companion object {

        /**
         * Each call returns a new instance, so callers can change its var fields without affecting
         * later presets.
         */
        fun defaultFBAdBudgetDuration(): BudgetDurationModel {
            return BudgetDurationModel(
                dateSpace = 7,
                offSet = 0,
                minDailyAmount = adBudgetDailyAmount,
                dailyAmount = adBudgetDailyAmount)
        }
        /**
         * Unlike the FB preset, this one runs for 30 days instead of 7, and its start is offset by
         * 30 days instead of 0.
         */
        fun defaultGAdBudgetDuration(): BudgetDurationModel {
            return BudgetDurationModel(
                dateSpace = 30,
                offSet = 30,
                minDailyAmount = adBudgetDailyAmount,
                dailyAmount = adBudgetDailyAmount)
        }
    }
}
