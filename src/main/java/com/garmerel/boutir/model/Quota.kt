/*
 * Serializable usage quota whose integer counts Gson fills from the categories, subscribers, tx
 * and promo_code keys. Each count starts at 0 when its key is absent.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Quota: Serializable {

    @SerializedName("categories")
    var numCategories: Int = 0
    @SerializedName("subscribers")
    var numSubscribers: Int = 0
    @SerializedName("tx")
    var numTransactions: Int = 0
    @SerializedName("promo_code")
    var promoCode: Int = 0
}
