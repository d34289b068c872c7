/*
 * Holds one store payment method as read from JSON by Gson, plus currency rules that decide which
 * payment options to offer. Each check compares the given currency string with a CurrencyType's
 * currencyName, so it is a case-sensitive string match. A null currency fails every equality
 * check, so the exclusion checks (Stripe, bank transfer, PayPal) return true for null and all the
 * others return false.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.model.CurrencyType
import java.io.Serializable

data class StorePaymentOption(
        @SerializedName("payment_type") var type: String? = null,
        @SerializedName("payment_name") var bankName: String = "",
        @SerializedName("payment_account") var accountNumber: String? = null,
        @SerializedName("payment_account_user_name") var accountName: String? = null,
        @SerializedName("expiry_days") var expiryDate: Int = 0): Serializable {

        companion object {
        /**
         * Stripe is offered for any currency except the five listed here. For example, IDR fails
         * this check, but isShowStripeIDROption passes.
         */
        fun isShowStripeOption(currency: String?): Boolean =
                currency != CurrencyType.THB.currencyName
                        && currency != CurrencyType.KRW.currencyName
                        && currency != CurrencyType.ZAR.currencyName
                        && currency != CurrencyType.NGN.currencyName
                        && currency != CurrencyType.IDR.currencyName

        /**
         * Only THB hides bank transfer, so a THB store gets iPay88 and 2C2P instead.
         */
        fun isShowBankTransferOption(currency: String?): Boolean =
                currency != CurrencyType.THB.currencyName

        fun isShowPayPalOption(currency: String?): Boolean =
                currency != CurrencyType.IDR.currencyName

        fun isShowPayMeOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowFPSOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowOctopusOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowYedOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowAtoMeOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowXenditOption(currency: String?): Boolean =
                currency == CurrencyType.IDR.currencyName

        /**
         * This is the only check that accepts two currencies: MYR or THB.
         */
        fun isShowIPay88Option(currency: String?): Boolean =
                currency == CurrencyType.MYR.currencyName || currency == CurrencyType.THB.currencyName

        fun isShowECPayOption(currency: String?): Boolean =
                currency == CurrencyType.TWD.currencyName

        fun isShow2C2POption(currency: String?): Boolean =
                currency == CurrencyType.THB.currencyName

        fun isShowTapNGOOption(currency: String?): Boolean =
                currency == CurrencyType.HKD.currencyName

        fun isShowStripeIDROption(currency: String?): Boolean =
                currency == CurrencyType.IDR.currencyName
    }
}
