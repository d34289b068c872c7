/*
 * Gson-mapped layout entry whose displayName is the key used when looking layouts up by name.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FireworkLayoutModel(
    @SerializedName("path") var path: String = "",
    @SerializedName("displayName") var displayName: String = ""
) : Serializable
