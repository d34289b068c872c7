/*
 * Gson response holding three FBCommonModel entries read from the JSON keys catalog, pixel and
 * page, each nullable and null by default.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FacebookSettingAccountResponse(
    @SerializedName("catalog")
    var catalogModel: FBCommonModel? = null,
    @SerializedName("pixel")
    var pixelModel: FBCommonModel? = null,
    @SerializedName("page")
    var pageModel: FBCommonModel? = null
) : Serializable
