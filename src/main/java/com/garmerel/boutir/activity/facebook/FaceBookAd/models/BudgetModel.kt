package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class BudgetModel(
    var budget: Int = 0,
    var startDatetime: Long = 0,
    var endDatetime: Long = 0,
    var isEdit: Boolean = true,
    var isStartNow: Boolean = false,
    var isNever: Boolean = false
) : Serializable {
    /**
     * These three are declared outside the constructor, so equals, hashCode, copy and toString
     * ignore them.
     */
    var adKey: String? =
        null // 現在的狀态:edit(budget, endDatetime, isNever 可以更新), pause, resume
    var budgetDisplay: String? = null // for display budget
    var remarkDisplay: String? = null // for display 更新前後 budget
}
