/*
 * Holds OAuth state, scope and client id read from JSON.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleOauthModel(
    var state: String = "",
    var scope: String = "",
    @SerializedName("client_id") var clientId: String = "",
) : Serializable {

    /**
     * Splits on commas: "a,b" gives [a, b], and an empty scope gives [""].
     */
    fun getScopeArray(): List<String> {
        return scope.split(",")
    }
}
