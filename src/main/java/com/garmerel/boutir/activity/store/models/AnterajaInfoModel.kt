/*
 * Serializable model that Gson fills from snake_case JSON keys with Anteraja access, credential,
 * contact and pickup-location strings.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to an empty string, which also gives the class a no-argument constructor; a
 * key missing from the JSON keeps that default when Gson builds through it.
 */
data class AnterajaInfoModel(
    @SerializedName("secret_access_key")
    var secretAccessKey: String = "",

    @SerializedName("city")
    var city: String = "",

    @SerializedName("pickup_address")
    var pickupAddress: String = "",

    @SerializedName("prefix")
    var prefix: String = "",

    @SerializedName("access_key_id")
    var accessKeyId: String = "",

    @SerializedName("province")
    var province: String = "",

    @SerializedName("phone")
    var phone: String = "",

    @SerializedName("base_path")
    var basePath: String = "",

    @SerializedName("district")
    var district: String = "",

    @SerializedName("name")
    var name: String = ""

) : Serializable
