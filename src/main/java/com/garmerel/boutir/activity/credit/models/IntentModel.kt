/*
 * Client secret, amount and key; only client_secret is renamed from JSON.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class IntentModel(
    @SerializedName("client_secret")
    var clientSecret: String = "",
    var amount: Int = 0,
    var key: String = ""
) : Serializable
