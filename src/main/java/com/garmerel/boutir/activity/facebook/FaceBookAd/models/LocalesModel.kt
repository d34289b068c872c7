/*
 * Serializable locale id-name pair; toLocalesModel builds a separate instance holding both values.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class LocalesModel (var id: String, var name: String): Serializable {

    fun toLocalesModel(): LocalesModel {
        return LocalesModel(id = id, name = name)
    }
}
