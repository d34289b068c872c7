/*
 * Credit history section header; getExecuteData formats executeTime through the toDate and
 * formatterDate extensions.
 */
package com.garmerel.boutir.activity.credit.models

import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.toDate

import java.io.Serializable

data class CreditSectionHeader(
    var executeTime: Long = 0,
    var headerType: SectionHeaderType  = SectionHeaderType.excuteTime
): Serializable {
    fun getExecuteData() = this.executeTime.toDate.formatterDate
}
