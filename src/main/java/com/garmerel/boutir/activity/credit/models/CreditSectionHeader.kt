package com.garmerel.boutir.activity.credit.models

import com.garmerel.boutir.utils.getFormatterDate
import com.garmerel.boutir.utils.getToDate

import java.io.Serializable

data class CreditSectionHeader(
    var executeTime: Long = 0,
    var headerType: SectionHeaderType  = SectionHeaderType.excuteTime
): Serializable {
    fun getExecuteData() = getFormatterDate(getToDate(this.executeTime))
}
