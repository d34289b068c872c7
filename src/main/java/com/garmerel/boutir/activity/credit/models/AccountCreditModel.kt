/*
 * Carries an account's credit totals; reserved_amount and usable_amount map from JSON, and each
 * field defaults to 0.0.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AccountCreditModel (
    var amount: Double = 0.0,
    @SerializedName("reserved_amount")
    var reservedAmount: Double = 0.0,
    @SerializedName("usable_amount")
    var usableAmount: Double = 0.0
) : Serializable
