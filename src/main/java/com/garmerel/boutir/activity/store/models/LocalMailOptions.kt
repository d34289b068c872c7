/*
 * Holds a store's local shipping options grouped by carrier, as Gson reads them from JSON keys
 * such as "SF Delivery", plus a map of further named groups. It derives flags from them: whether
 * every group is empty, whether any option in the map accepts cash, and, for each named carrier,
 * whether its last non-pay-on-delivery option has integration.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LocalMailOptions(
    @SerializedName("SF Delivery")
    var SFDelivery: List<BaseShippingOptionModel> = emptyList(),
    @SerializedName("SF Cold Chain")
    var SFColdChain: List<BaseShippingOptionModel> = emptyList(),
    @SerializedName("ZTO Delivery")
    var ZTODelivery: List<BaseShippingOptionModel> = emptyList(),
    @SerializedName("Local Mail: anteraja")
    var anterajaOptions: List<BaseShippingOptionModel> = emptyList(),
    @SerializedName("HK Post Delivery")
    var hkPostDelivery: List<BaseShippingOptionModel> = emptyList(),
    @SerializedName("Others")
    var others: Map<String, List<BaseShippingOptionModel>> = emptyMap()
) : Serializable {
    val isEmpty
        get() = SFDelivery.isEmpty() &&
            SFColdChain.isEmpty() &&
            ZTODelivery.isEmpty() &&
            anterajaOptions.isEmpty() &&
            hkPostDelivery.isEmpty() &&
            others.isEmpty()

    /**
     * Only the lists from the others map are checked, since options is built from that map alone.
     */
    val hasCashShippingOption
        get() = options.any { it.any { option -> option.canReceiveCash } }

    /**
     * Picks the last option not paid on delivery: for [A(payOnDelivery=false),
     * B(payOnDelivery=true)], A decides. It is false when the list is empty or every option pays
     * on delivery.
     */
    val SFDHasIntegration: Boolean
        get() = SFDelivery.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val SFCCHasIntegration: Boolean
        get() = SFColdChain.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val ZTOHasIntegration: Boolean
        get() = ZTODelivery.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    val hkPostHasIntegration: Boolean
        get() = hkPostDelivery.lastOrNull { !it.payOnDelivery }?.hasIntegration ?: false

    /**
     * Gives one list per entry of others, in the map's iteration order; the named carrier lists
     * are not included.
     */
    val options: List<List<BaseShippingOptionModel>>
        get() = if (others.isEmpty()) emptyList() else others.values.toList()
}
