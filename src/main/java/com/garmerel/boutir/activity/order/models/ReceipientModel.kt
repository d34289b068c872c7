/*
 * Holds a recipient's name, contact and address fields. Gson annotations map several properties to
 * snake_case JSON keys, including postCode from "zip_code" and hotLockerAddress from
 * "local_address". The class implements java.io.Serializable.
 */
package com.garmerel.boutir.activity.order.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so the class can be built with no arguments. Only lastName,
 * addressState, postCode and spareAddress may be null, and hasSpareAddress starts as false.
 */
data class ReceipientModel(
    var city : String = "",
    @SerializedName("first_name")
    var firstName: String = "",
    @SerializedName("last_name")
    var lastName: String? = null ,
    var address: String = "",
    var country: String = "",
    @SerializedName("address_state")
    var addressState: String? = null,
    @SerializedName("zip_code")
    var postCode: String? = null,
    var email: String = "",
    var phone: String = "",
    @SerializedName("local_address")
    var hotLockerAddress: String = "",
    @SerializedName("local_spareAddress")
    var spareAddress: String? = null,
    @SerializedName("has_spare_address")
    var hasSpareAddress: Boolean = false
) : Serializable
