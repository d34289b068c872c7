/*
 * Pairs an onboarding task with a done flag, both defaulting when the JSON omits them.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleAdAccountTaskModel(
    @SerializedName("task") var task: OnboardTaskModel? = null,
    var done: Boolean = false,
) : Serializable
