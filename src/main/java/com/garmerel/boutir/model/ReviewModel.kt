/*
 * Holds one item review decoded by Gson, including an optional reply, and is Serializable for Java
 * serialization.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ReviewModel(
    @SerializedName("id")
    var reviewId: String,
    var itemid: String,
    var itemname: String,
    var publishtime: String,
    var itemservingUrl: String,
    var buyerEmail: String,
    var comment: String,
    var rating: String,
    var servingUrl: String?,
    @SerializedName("reply")
    var replyModel: ReplyModel?
) : Serializable
