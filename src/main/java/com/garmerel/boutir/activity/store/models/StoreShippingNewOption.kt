/*
 * Groups the optional Local Mail, Local Pickup and Air Mail shipping settings under their JSON
 * keys. It also works out whether any of them allows cash and whether all of them are empty.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StoreShippingNewOption(
        @SerializedName("Local Mail") var localMailOptions: LocalMailOptions? = null,
        @SerializedName("Local Pickup") var localPickupOptions: LocalPickupOptions? = null,
        @SerializedName("Air Mail") var airMailOptions: AirMailOptions? = null) : Serializable {

    val hasCashShippingOption: Boolean
        get() {
            val hasCashShippingOption1 = localMailOptions?.hasCashShippingOption ?: false
            val hasCashShippingOption2 = localPickupOptions?.hasCashShippingOption ?: false
            val hasCashShippingOption3 = airMailOptions?.hasCashShippingOption ?: false
            // A missing option counts as no cash option, so the result is true only if at least
            // one present option reports it.
            return listOf(hasCashShippingOption1, hasCashShippingOption2, hasCashShippingOption3).any { it }
        }

    fun isEmpty(): Boolean {
        // A missing option counts as empty, so an instance with all three options null is empty.
        return (localMailOptions?.isEmpty ?: true ) && (localPickupOptions?.isEmpty() ?: true) && (airMailOptions?.isEmpty ?: true)
    }
}
