/*
 * Serializable Instagram account state mapped by Gson: the username, whether the token has
 * expired, and the login and redirect URLs.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class InstagramInfoModel(
    var username: String = "",
    @SerializedName("token_expired")
    var tokenExpired: Boolean = false,
    @SerializedName("url")
    var loginUrl: String = "",
    @SerializedName("redirect_uri")
    var redirectUri: String = ""
) : Serializable
