/*
 * Receiver contact details, Java-serializable and mapped by Gson, with the two name fields read
 * from snake_case JSON keys.
 */
package com.garmerel.boutir.activity.order.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReceiverModel(
    @SerializedName("first_name") var firstName: String = "",
    @SerializedName("last_name") var lastName: String? = null,
    var phone: String = "",
    var email: String = ""
) : Serializable
