/*
 * Serializable Gson model for an ad set's target audience and product audience days.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import java.io.Serializable

data class AdSetModel(
        @SerializedName("target_audience") var targetAudience: SavedAudiencesModel? = null,
        @SerializedName("product_audience_days") var productAudienceDays: Int = -1
) : Serializable
