/*
 * Holds one credit-history entry parsed by Gson, where SerializedName maps wire keys onto
 * differently named properties such as description to creditUseName.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.toDate
import java.io.Serializable

data class AccountCreditHistoryModel(
    var amount: Double = 0.0,
    var executed: Boolean = false,
    @SerializedName("description")
    var creditUseName: String = "",
    @SerializedName("execute_time")
    var executeTime: Long = 0,
    @SerializedName("type")
    var creditType: CreditSpendType? = null,
    @SerializedName("optimization_fee_amount")
    var optimizationFeeAmount: Double = 0.0,
    @SerializedName("ad_spend_amount")
    var adSpendAmount: Double = 0.0,
    var key: String = "",
    @SerializedName("is_reserved_amount")
    var isReservedAmount: Boolean = false,
    @SerializedName("is_spent")
    var isSpent: Boolean = false,
    @SerializedName("description2")
    var creditUseDetail: String = "",
    var breakdown: BreakdownModel? = null,
    @SerializedName("delivery_order_id")
    var deliveryOrderId: String = ""
) : Serializable {
    /**
     * Formats executeTime by chaining the toDate and formatterDate extensions; when execute_time
     * is missing, the default 0 is what gets formatted.
     */
    fun getExecuteData(): String = executeTime.toDate.formatterDate

    /**
     * reserved and actual are read from breakdown on every access and are null whenever breakdown
     * is null.
     */
    val reserved: BreakdownBaseModel? get() = breakdown?.reserved

    val actual: BreakdownBaseModel? get() = breakdown?.actual

    /**
     * Returns CreditSpendType.unknown when creditType is null, so callers never receive null.
     */
    fun getType(): CreditSpendType = creditType ?: CreditSpendType.unknown
}
