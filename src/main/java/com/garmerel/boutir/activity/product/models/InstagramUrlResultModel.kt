/*
 * Gson-mapped, serializable Instagram URL paired with a string-to-string header map, read from the
 * keys url and instagram_headers.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.HashMap

data class InstagramUrlResultModel(
    @SerializedName("url")
    var instagramUrl: String = "",
    @SerializedName("instagram_headers")
    var instagramHeaders: HashMap<String, String> = hashMapOf()
) : Serializable
