/*
 * Spend types read from JSON by Gson, which matches incoming strings against the SerializedName
 * values; identifier holds the same string. unknown has no annotation, so Gson matches it by its
 * own name.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName

enum class CreditSpendType(val identifier: String) {
    @SerializedName("AdminChange")
    adminChange("AdminChange"),

    @SerializedName("StripeTopUpChange")
    sripeTopUpChange("StripeTopUpChange"),

    @SerializedName("FacebookAdModelChange")
    facebookAdModelChange("FacebookAdModelChange"),

    @SerializedName("GoogleAdModelChange")
    GoogleAdModelChange("GoogleAdModelChange"),

    @SerializedName("ShipanyDeliveryOrderChange")
    ShipanyDeliveryOrderChange("ShipanyDeliveryOrderChange"),

    unknown("unknown")
}
