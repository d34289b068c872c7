/*
 * Lists the shipping kinds a store can offer, each paired with a readable identifier; this enum is
 * a different type from the ShippingType used in StoreShippingOption.
 */
package com.garmerel.boutir.activity.store.models

/**
 * identifier keeps the exact spacing and case, as in "Local Mail: easyParcel", so text lookups
 * must compare against identifier rather than the constant's name.
 */
enum class StoreShippingType(val identifier: String) {
    normal("normal"),
    LocalMail("Local Mail"),
    LocalMailEP("Local Mail: easyParcel"),
    AirMail("Air Mail"),
    AirMailEP("Air Mail: easyParcel"),
    LocalPickup("Local Pickup"),
    LocalPickupEP("Local Pickup: easyParcel"),
    LockerLife("LockerLife Locker"),
    HopLocker("HOP Locker"),
    Cash("Cash"),
    AlfredLocker("Alfred Locker"),
    SFPickup("SF Pickup"),
    SFDelivery("SF Delivery"),
    SFColdChain("SF Cold Chain"),
    ZTOPickup("ZTO Pickup"),
    ZTODelivery("ZTO Delivery"),
    hkPostDelivery("HK Post Delivery"),
    hkPostPickup("HK Post Pickup"),
}
