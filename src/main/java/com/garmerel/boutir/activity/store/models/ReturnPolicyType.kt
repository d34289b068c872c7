/*
 * Names three return policy kinds, each tied to an Int code, a string resource and an API
 * parameter.
 */
package com.garmerel.boutir.activity.store.models

import com.garmerel.boutir.R

enum class ReturnPolicyType(val value: Int) {

    Plain(0),
    Refundable(1),
    NonRefundable(2);

    companion object {
        /**
         * Lookup table from code to constant, built once.
         */
        private val map = values().associateBy(ReturnPolicyType::value)
        /**
         * Unknown codes, e.g. 5, fall back to Plain.
         */
        fun fromInt(type: Int) = map[type] ?: Plain
        fun list() = listOf(Plain, Refundable, NonRefundable)
    }

    val resId
        get() = when (this) {
            Plain -> R.string.TXT_STORE_Edit_Return_Policy_Template_Type_Plain
            Refundable -> R.string.TXT_STORE_Edit_Return_Policy_Template_Type_Refundable
            NonRefundable -> R.string.TXT_STORE_Edit_Return_Policy_Template_Type_NonRefundable
        }

    /**
     * Plain maps to an empty string, the others to fixed API keys.
     */
    val apiParam: String
        get() = when (this) {
            Plain -> ""
            Refundable -> "support_refund_and_return_policy"
            NonRefundable -> "unsupport_refund_and_return_policy"
        }
}
