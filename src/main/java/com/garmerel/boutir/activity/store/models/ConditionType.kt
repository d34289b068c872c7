/*
 * Condition kinds, each paired with the string that identifies it.
 */
package com.garmerel.boutir.activity.store.models

enum class ConditionType(val identifier: String) {
    singlePurchase("single_purchase"),
    accumulatedPurchases("accumulated_purchase");

    companion object {
        /**
         * Only an exact "single_purchase" gives singlePurchase. Every other string, including
         * unknown ones, gives accumulatedPurchases.
         */
        fun getConditionTypeByValue(value: String): ConditionType {
            return if (value == singlePurchase.identifier) {
                singlePurchase
            } else {
                accumulatedPurchases
            }
        }
    }
}
