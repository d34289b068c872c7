/*
 * Per-user shipping settings for SF and ZTO options, which Gson reads from keys such as
 * SF_pickup_price. Each option has an enabled flag, a description and a price: SF pickup, delivery
 * and cold chain, and ZTO pickup and delivery. By default every option is off, with price "0.0"
 * and empty text.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ShipAnyUserModel(
    @SerializedName("ZTO_delivery_price")
    var ZTODeliveryPrice: String = "0.0",

    @SerializedName("SF_delivery_description")
    var SFDeliveryDescription: String = "",

    @SerializedName("ZTO_pickup_description")
    var ZTOPickupDescription: String = "",

    @SerializedName("SF_cold_chain")
    var SFColdChain: Boolean = false,

    @SerializedName("SF_delivery")
    var SFDelivery: Boolean = false,

    @SerializedName("SF_cold_chain_price")
    var SFColdChainPrice: String = "0.0",

    @SerializedName("ZTO_pickup_price")
    var ZTOPickupPrice: String = "0.0",

    @SerializedName("SF_pickup")
    var SFPickup: Boolean = false,

    @SerializedName("ZTO_delivery")
    var ZTODelivery: Boolean = false,

    @SerializedName("ZTO_pickup")
    var ZTOPickup: Boolean = false,

    @SerializedName("SF_cold_chain_description")
    var SFColdChainDescription: String = "",

    @SerializedName("ZTO_delivery_description")
    var ZTODeliveryDescription: String = "",

    @SerializedName("SF_pickup_description")
    var SFPickupDescription: String = "",

    @SerializedName("SF_delivery_price")
    var SFDeliveryPrice: String = "0.0",

    @SerializedName("SF_pickup_price")
    var SFPickupPrice: String = "0.0",
) : Serializable
