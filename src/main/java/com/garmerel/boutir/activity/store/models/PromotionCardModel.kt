/*
 * Serializable promotion card; its button may be null, other fields default empty.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PromotionCardModel(
    var button: PromotionCardButtonModel? = null,
    var description: String = "",
    @SerializedName("icon_url")
    var iconUrl: String = "",
    var title: String = ""
) : Serializable
