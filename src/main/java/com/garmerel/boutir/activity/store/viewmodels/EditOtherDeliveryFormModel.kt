/*
 * Mutable, Serializable form state for one delivery entry, pairing text inputs and payment flags
 * with view-visibility flags.
 */
package com.garmerel.boutir.activity.store.viewmodels

import java.io.Serializable

/**
 * By default pay-on-checkout is selected and its view shown, while the location input, pick-up
 * line, meet-up section and remove control start hidden; prices stay as raw strings.
 */
data class EditOtherDeliveryFormModel(
    var selectedLocation: String = "",
    var pickupLocation: String = "",
    var isPayOnCheckOut: Boolean = true,
    var payOnCheckOutPrice: String = "",
    var payOnCheckOutDesc: String = "",
    var isPayOnDelivery: Boolean = false,
    var isAcceptCash: Boolean = false,
    var pickUpPointLink: String = "",
    var isHiddenRemove: Boolean = true,
    var isHiddenInputLocation: Boolean = true,
    var isHiddenCheckoutView: Boolean = false,
    var isHiddenPayOnDeliveryView: Boolean = false,
    var isHiddenPickUpPointLine: Boolean = true,
    var isMeetUp: Boolean = false,
    var meetUpPrice: String = "",
    var meetUpDesc: String = "",
    var isHiddenMeetupSectionView: Boolean = true
) : Serializable
