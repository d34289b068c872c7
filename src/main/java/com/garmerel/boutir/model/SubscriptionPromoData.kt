/*
 * Describes a promotion offer with its usable flag, id, action, nested plan and feature list, all
 * filled by Gson.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App

import java.io.Serializable

open class SubscriptionPromoData : Serializable {
    class Plan : Serializable {
        @SerializedName("cycles")
        var cycles: Int = 0

        @SerializedName("price")
        var price: Int = 0

        @SerializedName("name")
        var name: String = ""

        @SerializedName("display_name")
        var displayName: String = ""

        /**
         * Uses the locale context from App.me. For example, price 300 and cycles 3 give "HKD 300
         * (3 <months text>)", and price 0 gives the same form.
         */
        val displayDesc: String
            get() = if (price > 0) "HKD $price ($cycles ${App.me.contextWithLocale.getString(R.string.TXT_PROMO_Months)})" else "HKD $price ($cycles ${App.me.contextWithLocale.getString(R.string.TXT_PROMO_Months)})"

    }

    @SerializedName("can_use")
    var canUse: Boolean = false

    @SerializedName("id")
    var id: String = ""

    @SerializedName("action")
    var action: String = ""

    /**
     * Reading this before Gson or code assigns it throws UninitializedPropertyAccessException.
     */
    @SerializedName("plan")
    lateinit var plan: Plan

    var features: List<SubscriptionFeatureData> = emptyList()
}
