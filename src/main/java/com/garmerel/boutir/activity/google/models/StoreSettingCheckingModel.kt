/*
 * One store setting check read by Gson, where the JSON "done" field maps to status.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class StoreSettingCheckingModel(
    @SerializedName("done")
    var status: Boolean = false,
    @SerializedName("name")
    var checkingName: String = "",
    @SerializedName("action")
    var action: String = "",
    @SerializedName("description")
    var description: String = ""
) : Serializable {

    /**
     * An empty action gives normal; any other text must match a constant name exactly, or valueOf
     * throws IllegalArgumentException.
     */
    fun getActionType(): SetupActionType {
        return if (action.isEmpty()) {
            SetupActionType.normal
        } else SetupActionType.valueOf(action)
    }
}
