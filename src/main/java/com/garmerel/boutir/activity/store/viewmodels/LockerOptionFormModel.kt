/*
 * Holds a locker's checkout and delivery payment settings as mutable, serializable form state with
 * text prices and descriptions.
 */
package com.garmerel.boutir.activity.store.viewmodels

import java.io.Serializable

/**
 * Defaults enable paying on checkout, disable paying on delivery, show the delivery option and
 * hide its automation; equality and copy compare all nine fields.
 */
data class LockerOptionFormModel(
    var isPayOnCheckOut: Boolean = true,
    var checkOutPrice: String = "",
    var checkOutDesc: String = "",
    var isAutomateOnCheckout: Boolean = false,
    var isPayOnDelivery: Boolean = false,
    var deliveryDesc: String = "",
    var isAutomateOnDelivery: Boolean = false,
    var isShowPayOnDelivery: Boolean = true,
    var isShowPayOnDeDeliveryAutomation: Boolean = false
) : Serializable
