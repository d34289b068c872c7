/*
 * Holds one shipping option read by Gson from snake_case JSON keys, plus address fields and flags
 * about price editing and cash. getShippingType maps the free-text option string to a ShippingType
 * constant by substring search. The object is Serializable, so it can be passed whole between
 * screens.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class StoreShippingOption : Serializable {
    @SerializedName("shipping_option")
    var option: String = ""
    @SerializedName("option_price")
    var price: String = ""
    @SerializedName("item_shipping_desc")
    var description: String = ""
    @SerializedName("can_change_option_price")
    var canChangeOptionPrice: Boolean = false
    /**
     * The address fields from here to postCode have no SerializedName, so Gson matches them by
     * their Kotlin property names.
     */
    var addressOne: String = ""
    var addressTwo: String? = null
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postCode: String = ""
    @SerializedName("hint")
    var hint: String? = null
    @SerializedName("can_receive_cash")
    var canReceiveCash = false

    /**
     * Tests option against each ShippingType's shippingName in the order listed and returns the
     * first that occurs anywhere in option. If one name is contained in a name listed later, the
     * earlier branch always wins. Default is returned when no name matches.
     */
    fun getShippingType(): ShippingType = when {
        option.contains(ShippingType.LocalMail.shippingName) -> ShippingType.LocalMail
        option.contains(ShippingType.AirMail.shippingName) -> ShippingType.AirMail
        option.contains(ShippingType.LocalPickup.shippingName) -> ShippingType.LocalPickup
        option.contains(ShippingType.EFLocker.shippingName) -> ShippingType.EFLocker
        option.contains(ShippingType.EFLockerFC.shippingName) -> ShippingType.EFLockerFC
        option.contains(ShippingType.AlfredLocker.shippingName) -> ShippingType.AlfredLocker
        option.contains(ShippingType.LockerLife.shippingName) -> ShippingType.LockerLife
        option.contains(ShippingType.Cash.shippingName) -> ShippingType.Cash
        option.contains(ShippingType.HKPostDelivery.shippingName) -> ShippingType.HKPostDelivery
        option.contains(ShippingType.HKPostPickup.shippingName) -> ShippingType.HKPostPickup
        else -> ShippingType.Default
    }
}
