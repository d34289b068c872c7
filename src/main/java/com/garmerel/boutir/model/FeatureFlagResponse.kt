/*
 * Wraps the "feature_flags" JSON array as a list of flags, empty by default.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FeatureFlagResponse(
    @SerializedName("feature_flags")
    var featureFlags: List<FeatureFlagModel> = emptyList()
) : Serializable{

}
