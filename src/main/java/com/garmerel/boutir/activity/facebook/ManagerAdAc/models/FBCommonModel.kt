/*
 * Generic id-and-name record for Gson, where the JSON key access_token is mapped onto the nullable
 * pageToken.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FBCommonModel(
    var id:String = "" ,
    var name:String = "" ,
    @SerializedName("access_token")
    var pageToken:String? = null
): Serializable
