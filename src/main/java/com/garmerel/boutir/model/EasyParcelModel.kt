/*
 * Carries the shipping settings read from JSON by Gson: flags for local, international and pickup
 * delivery, drop-off filtering and whether the service is on, plus the pickup address and key. It
 * is Serializable, so it can be passed whole between components.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON keys differ from the property names, for example pick_code fills postCode and api_key
 * fills easyParcelKey. Every parameter has a default, so a no-argument constructor exists and
 * absent keys keep these defaults.
 */
data class EasyParcelModel(
        @SerializedName("is_localDelivery") var isLocalDelivery: Boolean = false,
        @SerializedName("filterout_dropoff") var isFilterOutDropOff: Boolean = false,
        @SerializedName("is_internationalDelivery") var isInternationalDelivery: Boolean = false,
        @SerializedName("is_localPickup") var isLocalPickup: Boolean = false,
        @SerializedName("pick_address2") var pickAddressTwo: String = "",
        @SerializedName("pick_address1") var pickAddressOne: String = "",
        @SerializedName("pick_code") var postCode: String = "",
        @SerializedName("pick_state") var state: String = "",
        @SerializedName("pick_country") var country: String = "",
        @SerializedName("api_key") var easyParcelKey: String = "",
        @SerializedName("pick_city") var city: String = "",
        @SerializedName("is_easyParcel") var isEasyParcel: Boolean = false
): Serializable
