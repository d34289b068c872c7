/*
 * Serializable bundle of a token, a user ID and a list of FacebookBusinessModel entries, empty by
 * default.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import java.io.Serializable

data class FacebookBusinessSettingModel (
    var fbToken:String = "",
    var fbUserId:String = "",
    var businessArray:List<FacebookBusinessModel> = emptyList()
) : Serializable
