/*
 * Pairs a tier id and price, read from JSON, with a display title.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.app.App
import java.io.Serializable

data class ItemOptionTierPriceModel(
    @SerializedName("tier_level_id")
    var tierId:String = "",
    @SerializedName("price")
    var price:Double = 0.0,
    var tierTitle:String = ""
): Serializable {
    fun setUpTierName(){
        // Copies the first matching tier's name; with no account, no tiers or no match, tierTitle
        // stays unchanged.
        App.me.account?.tierModels?.firstOrNull { it.id ==  tierId}?.let { tierTitle = it.tierName }
    }
}
