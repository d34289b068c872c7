/*
 * Holds one shipping option of a store as read from JSON by Gson, with each property bound to the
 * snake_case key in its SerializedName, or to its own name for hint and id. Every property has a
 * default, so Kotlin gives the class a no-argument constructor, and keys missing from the JSON
 * keep these defaults. The class is Serializable so it can be passed whole between components. Its
 * methods read only shippingOption, turning that raw string into a StoreShippingType.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BaseShippingOptionModel(
    @SerializedName("can_receive_cash")
    var canReceiveCash: Boolean = false,

    @SerializedName("pay_on_delivery")
    var payOnDelivery: Boolean = false,

    var hint: String = "",

    @SerializedName("alfred_delivery_username")
    var alfredDeliveryUsername: String = "",

    @SerializedName("option_price")
    var optionPrice: String = "",

    @SerializedName("has_integration")
    var hasIntegration: Boolean = false,

    @SerializedName("alfred_delivery_password")
    var alfredDeliveryPassword: String = "",

    @SerializedName("item_shipping_desc")
    var itemShippingDesc: String = "",

    @SerializedName("shipping_option")
    var shippingOption: String = "",

    var id: String = "",

    @SerializedName("courier_name")
    var courierName: String = "",

    @SerializedName("pickup_location_link")
    var pickupLocationLink: String = "",

    @SerializedName("meet_up")
    var isMeetUp: Boolean = false
) : Serializable {

    /**
     * Checks shippingOption against each StoreShippingType identifier in turn, using exact,
     * case-sensitive string equality. The first match is returned. A value that matches no listed
     * identifier returns StoreShippingType.normal.
     */
    fun getShippingType(): StoreShippingType {
        return when {
            shippingOption == StoreShippingType.LocalMail.identifier -> StoreShippingType.LocalMail
            shippingOption == StoreShippingType.LocalMailEP.identifier -> StoreShippingType.LocalMailEP
            shippingOption == StoreShippingType.AirMail.identifier -> StoreShippingType.AirMail
            shippingOption == StoreShippingType.AirMailEP.identifier -> StoreShippingType.AirMailEP
            shippingOption == StoreShippingType.LocalPickup.identifier -> StoreShippingType.LocalPickup
            shippingOption == StoreShippingType.LocalPickupEP.identifier -> StoreShippingType.LocalPickupEP
            shippingOption == StoreShippingType.HopLocker.identifier -> StoreShippingType.HopLocker
            shippingOption == StoreShippingType.Cash.identifier -> StoreShippingType.Cash
            shippingOption == StoreShippingType.AlfredLocker.identifier -> StoreShippingType.AlfredLocker
            shippingOption == StoreShippingType.SFPickup.identifier -> StoreShippingType.SFPickup
            shippingOption == StoreShippingType.SFDelivery.identifier -> StoreShippingType.SFDelivery
            shippingOption == StoreShippingType.SFColdChain.identifier -> StoreShippingType.SFColdChain
            shippingOption == StoreShippingType.ZTOPickup.identifier -> StoreShippingType.ZTOPickup
            // If two types ever shared an identifier, the earlier branch above would win.
            shippingOption == StoreShippingType.ZTODelivery.identifier -> StoreShippingType.ZTODelivery
            else -> StoreShippingType.normal
        }
    }
}
