/*
 * Serializable id, name and token record read by Gson.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * JSON key access_token fills accessToken.
 */
data class PageModel(@SerializedName("access_token")
                     var accessToken: String = "",
                     var id: String = "",
                     var name: String = "") : Serializable
