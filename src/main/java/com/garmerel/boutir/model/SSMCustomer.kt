/*
 * Customer profile decoded by Gson from snake_case JSON keys, with contact data, spending totals,
 * tiers, an optional cart and an order summary. The cart field's SSMCart type in turn has a
 * customer field, so the two classes can reference each other. Nullable fields stay null when
 * their keys are missing. Fields with initial values keep them when Gson builds the object through
 * the no-argument constructor.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.store.models.TierModel

import java.io.Serializable

open class SSMCustomer : Serializable {

    @SerializedName("shopping_cart")
    var cart: SSMCart? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("is_selected")
    var isSelected = false

    @SerializedName("last_purchase_date")
    var lastPurchaseDate: Long? = null

    @SerializedName("last_visit_date")
    var lastVisitDate: Long? = null

    @SerializedName("member_since")
    var memberSince: Long = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("net_spending")
    var netSpending: Double = 0.0

    @SerializedName("next_tier")
    var nextTier: TierModel? = null

    @SerializedName("order_summary")
    var summary: SSMCustomerSummary? = null

    @SerializedName("tier")
    var tier: TierModel? = null

    @SerializedName("total_spending")
    var totalSpending: Double = 0.0

    @SerializedName("id")
    var id = ""

    /**
     * Starts as true, so a customer whose JSON omits the key counts as subscribed.
     */
    @SerializedName("has_subscribed_channel")
    var subscribed = true

    @SerializedName("profile_picture")
    var profileUrl = ""

    /**
     * Has no SerializedName, so Gson matches it to the JSON key isReadOnly.
     */
    var isReadOnly: Boolean = false

    /**
     * Starts as an empty list, so callers can iterate without a null check.
     */
    @SerializedName("phones")
    var phones: List<SSMCustomerPhoneData> = emptyList()

    /**
     * Wraps a single phone string, matching the JSON shape of each element in phones.
     */
    open class SSMCustomerPhoneData : Serializable {
        @SerializedName("phone")
        var phone = ""
    }
}
