/*
 * Five empty-default strings, read by Gson from JSON.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

data class OctopusSettingInfoMode(
    var linkageToken: String = "",
    var redirectURI: String = "",
    var returnCode: String = "",
    var uri2: String = "",
    @SerializedName("uri")
    var openUri: String = ""
)
