/*
 * Merchant account setting: an enabled flag plus the account code read from the mer_id key.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OctopusMerchantModel (
    var enabled: Boolean,
    @SerializedName("mer_id")
    var mertAccCode: String = ""
) : Serializable
