/*
 * Holds a store's local pickup choices as Gson-mapped lists, five named groups plus a map of
 * further groups, and derives emptiness, cash and integration flags from them.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LocalPickupOptions(
    @SerializedName("SF Pickup")
    var SFPickups: List<BaseShippingOptionModel> = listOf(),
    @SerializedName("Alfred Locker")
    var AlfredLockers: List<BaseShippingOptionModel> = listOf(),
    @SerializedName("LockerLife Locker")
    var LockerLifeLockers: List<BaseShippingOptionModel> = listOf(),
    @SerializedName("ZTO Pickup")
    var ZTOPickups: List<BaseShippingOptionModel> = listOf(),
    @SerializedName("HK Post Pickup")
    var hkPostPickups: List<BaseShippingOptionModel> = listOf(),
    @SerializedName("Others")
    var others: Map<String, List<BaseShippingOptionModel>> = mapOf()
) : Serializable {

    /**
     * True when any entry in the others groups has canReceiveCash; the five named lists are never
     * checked, because options draws only on others.
     */
    val hasCashShippingOption get() = options.any { it.any { spModel -> spModel.canReceiveCash } }

    fun isEmpty() = SFPickups.isEmpty() &&
            AlfredLockers.isEmpty() &&
            LockerLifeLockers.isEmpty() &&
            ZTOPickups.isEmpty() &&
            hkPostPickups.isEmpty() &&
            others.isEmpty()

    /**
     * Uses the last SF pickup whose payOnDelivery is false, so [A(pod), B, C(pod)] picks B; gives
     * false when the list is empty or every entry is pay-on-delivery. The three getters below
     * follow the same rule.
     */
    val SFPHasIntegration get() = SFPickups.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val ALFHasIntegration get() = AlfredLockers.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val ZTOHasIntegration get() = ZTOPickups.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val hkPostHasIntegration get() = hkPostPickups.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val options
        get(): List<List<BaseShippingOptionModel>> {
            if (this.others.isEmpty()) {
                return emptyList()
            }
            return this.others.values.toList()
        }
}
