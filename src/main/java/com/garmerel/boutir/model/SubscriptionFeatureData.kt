/*
 * A single feature entry whose title and description Gson fills from the title and desc keys.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SubscriptionFeatureData : Serializable {
    @SerializedName("title")
    var title: String = ""

    @SerializedName("desc")
    var desc: String = ""
}
