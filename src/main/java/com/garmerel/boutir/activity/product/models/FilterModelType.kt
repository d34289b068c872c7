/*
 * Two filter kinds, each tied to one wire string that both Gson and Stetho's JSON handling use.
 */
package com.garmerel.boutir.activity.product.models

import com.facebook.stetho.json.annotation.JsonValue
import com.google.gson.annotations.SerializedName

enum class FilterModelType(@get:JsonValue val identifier: String) {
    @SerializedName("single_list")
    singleList("single_list"),

    @SerializedName("price_range")
    priceRange("price_range")
}
