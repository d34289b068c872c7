/*
 * Serializable reply settings that Gson reads from JSON; snake_case keys map onto the Kotlin
 * fields, which also link to a product and an item option.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.model.ItemOption

import java.io.Serializable

/**
 * Only lang, subtitle, text and title have defaults, so callers must pass every other argument,
 * though the nullable ones may be null.
 */
data class MessageReplyMode(
    var lang: String = "",
    @SerializedName("view_details") var viewDetails: Boolean,
    @SerializedName("buy_now") var buyNow: Boolean,
    @SerializedName("item_option_id") var itemOptionId: String,
    var subtitle: String = "",
    var text: String = "",
    @SerializedName("btitem_id") var btitemId: String,
    @SerializedName("reply_type") var replyType: AutoMessageModelType?,
    var title: String = "",
    var btItem: ProductModel?,
    var itemOption: ItemOption?,
) :
    Serializable
