/*
 * Carries four credential strings between JSON, via Gson, and Java serialization; each defaults to
 * empty.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every JSON key carries the payme_business_ prefix that the Kotlin names drop.
 */
data class PaymeBusinessModel(@SerializedName("payme_business_client_id")
                              var clientId: String = "",
                              @SerializedName("payme_business_client_secret")
                              var clientSecret: String = "",
                              @SerializedName("payme_business_signing_key")
                              var signingKey: String = "",
                              @SerializedName("payme_business_signing_key_id")
                              var signingKeyId: String = "") : Serializable
