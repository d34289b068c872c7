/*
 * Holds one feature flag mapped from the JSON keys "name" and "is_enabled", defaulting to enabled.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FeatureFlagModel(
    @SerializedName("is_enabled")
    var isEnabled: Boolean = true,
    @SerializedName("name")
    var featureName: String = ""
): Serializable
