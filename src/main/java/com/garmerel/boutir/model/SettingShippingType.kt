/*
 * Maps each shipping option to the string it is stored as, and turns such a string back into the
 * option.
 */
package com.garmerel.boutir.model

enum class SettingShippingType(val value: String) {
    Mailing("Local"),
    PickupLocker("Pickup"),
    InternationalDelivery("International");

    companion object {
        /**
         * Only "Local" and "Pickup" match exactly; every other string, including an empty or
         * unknown one, becomes InternationalDelivery.
         */
        fun enumOf(value: String): SettingShippingType {
            return when (value) {
                Mailing.value -> Mailing
                PickupLocker.value -> PickupLocker
                else -> InternationalDelivery
            }
        }
    }
}
