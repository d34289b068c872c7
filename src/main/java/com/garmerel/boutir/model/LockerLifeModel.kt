/*
 * Read-only Gson model that maps snake_case shipping-option keys, including the lockerlife_ login
 * fields, onto shorter Kotlin property names.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

data class LockerLifeModel(
    val phone: String,
    @SerializedName("option_price")
    val fee: String,
    @SerializedName("shipping_option_desc")
    val note: String,
    @SerializedName("lockerlife_username")
    val userName: String,
    @SerializedName("lockerlife_password")
    val password: String
)
