/*
 * Shipping methods, each with shippingName, a readable label that differs from the constant's
 * name.
 */
package com.garmerel.boutir.activity.store.models

enum class ShippingType(val shippingName: String){
    Default("Default"),
    LocalMail("Local Mail"),
    /**
     * An EP suffix maps to the label ending "easyParcel", and FC to "freight collect".
     */
    LocalMailEP("Local Mail: easyParcel"),
    LocalMailFC("Local Mail: freight collect"),
    AirMail("Air Mail"),
    AirMailEP("Air Mail: easyParcel"),
    LocalPickup("Local Pickup"),
    LocalPickupEP("Local Pickup: easyParcel"),
    EFLocker("EF Locker"),
    EFLockerFC("EF Locker: freight collect"),
    LockerLife("LockerLife Locker"),
    HopLocker("HOP Locker"),
    Cash("Cash"),
    AlfredLocker("Alfred Locker"),

    /**
     * SF pickup, delivery and cold chain, and ZTO pickup and delivery, match the flags in
     * ShipAnyUserModel.
     */
    SFPickup("SF Pickup"),
    SFDelivery("SF Delivery"),
    SFColdChain("SF Cold Chain"),

    ZTOPickup("ZTO Pickup"),
    ZTODelivery("ZTO Delivery"),

    HKPostDelivery("HK Post Delivery"),
    HKPostPickup("HK Post Pickup"),
}
