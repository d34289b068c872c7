/*
 * Holds air-mail shipping options that Gson reads from the "Others" key as string-keyed lists,
 * with read-only views over them.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AirMailOptions(

    @SerializedName("Others")
    var others: Map<String, List<BaseShippingOptionModel>> = emptyMap()

): Serializable {
    val isEmpty: Boolean
        get() = others.isEmpty()

    /**
     * True when any option in any list can receive cash; false for an empty map.
     */
    val hasCashShippingOption: Boolean
        get() = this.options.any { it.any { option -> option.canReceiveCash } }

    val options: List<List<BaseShippingOptionModel>>
        get() = if (others.isEmpty()) emptyList() else others.values.toList()
}
