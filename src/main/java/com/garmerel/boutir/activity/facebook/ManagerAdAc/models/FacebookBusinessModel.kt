/*
 * Gson record of one business that maps the JSON keys id and name onto businessId and
 * businessName.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FacebookBusinessModel(
    @SerializedName("id")
    var businessId:String ="" ,
    @SerializedName("name")
    var businessName:String ="" ,
) : Serializable
