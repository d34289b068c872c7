/*
 * Carries account, page, token and link data for one store as a Serializable record that Gson maps
 * from JSON.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only fbPixel reads a renamed key, fb_pixel; the other properties use their own names as keys,
 * and every property has a default.
 */
data class FBEInfoModel(
        var fbeVersion: String = "",
        var manageURL: String = "",
        var fbePageId: String = "",
        @SerializedName("fb_pixel")
        var fbPixel: String = "",
        var fbeAppScopedUserID: String = "",
        var fbeUserEmail: String = "",
        var fbeToken: String = "",
        var fbeUserName: String = "",
        var fbeTokenExpired: Boolean = false,
        var scope: String = "",
        var loginURL: String = "",
        var learnMoreURL: String = "",
        var fbePageName: String = "",
        var numProduct: Int = 0,
        var editWarningTitle: String = "",
        var editWarningContent: String = ""
): Serializable
