/*
 * Holds an onboarding task read from JSON: its steps, whether it is done, any error text, and the
 * linked account's id, user name and email.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class OnboardTaskModel (
        var error: String? = null,
        var steps: List<StepModel> = emptyList(),
        var done: Boolean = false,
        var key: String = "",
        @SerializedName("account_id")
        var accountId: String = "",
        @SerializedName("user_name")
        var userName: String = "",
        @SerializedName("user_email")
        var userEmail: String = ""
):Serializable
