/*
 * Holds one option of an item with its prices, quantity, weight, and member and tier pricing.
 * onTransFormItemOption copies these into a ProductOption, and itemOptionName renders the untyped
 * item_option value as readable text.
 */
package com.garmerel.boutir.model

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.product.models.ItemOptionTierPriceModel
import com.garmerel.boutir.util.Common
import java.io.Serializable
import java.util.ArrayList

class ItemOption : Serializable {
    var id: String = ""
    /**
     * Declared as Any?, so its shape is checked only when itemOptionName casts it to a map.
     */
    var item_option: Any? = null
    var option_original_price: Double = 0.0
    var option_price: Double = 0.0
    var option_quantity: Int = 0
    var has_member_price: Boolean = false
    var member_price: Double = 0.0
    var isDiscount: Boolean = false
    var weight: Double = 0.0

    @SerializedName(value = "has_member_tier_prices")
    var hasTierPrice: Boolean = false
    @SerializedName(value = "member_tier_prices")
    var memberTierPrices: List<ItemOptionTierPriceModel>? = null

    fun onTransFormItemOption(): ProductOption {
        val option = ProductOption()
        option.id = id
        // The copy starts with no dimension values and is always enabled; item_option itself is
        // not carried over.
        option.dimension_values = ArrayList()
        option.isEnable = true
        option.original_price = option_original_price
        option.price = option_price
        option.quantity = option_quantity
        option.isHas_member_price = has_member_price
        option.member_price = member_price
        option.isDiscount = isDiscount
        option.weight = weight
        option.hasTierPrice = hasTierPrice
        option.memberTierPrices = memberTierPrices
        return option
    }

    fun itemOptionName(): String {
        try {
            val itemList = ArrayList<String>()
            // A null value passes this cast but fails the !! below, and a non-map throws here;
            // both end in the catch, which logs and returns "".
            val itemMap = this.item_option as Map<String, String>?
            itemMap!!.entries.forEach {
                itemList.add(it.key + " : " + it.value)
            }
            // For a map of Color to Red and Size to M this gives "Color : Red, Size : M", in the
            // map's iteration order.
            return TextUtils.join(", ", itemList)
        } catch (e: Exception) {
            Common.e("itemOptionName$e")
        }
        return ""
    }
}
