/*
 * Holds a location's id and name; toGeoLocationModel returns a new instance with the same values.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

data class GeoLocationModel(var id: String, var name: String): java.io.Serializable {

    fun toGeoLocationModel(): GeoLocationModel {
        return GeoLocationModel(
            id = this.id,
            name = this.name,
        )
    }

}
