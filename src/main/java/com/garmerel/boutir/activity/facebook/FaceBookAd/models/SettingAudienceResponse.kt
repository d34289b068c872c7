/*
 * Maps audience settings from Gson: an age range plus one list per targeting category. Each field
 * is bound to its snake_case JSON key through SerializedName. Because the class is Serializable,
 * Java serialization of the whole object also needs every nested model type to be Serializable.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor. Keys missing from
 * the JSON keep an age of 13 to 65 and empty lists, while an explicit JSON null overwrites the
 * default.
 */
data class SettingAudienceResponse(
    @SerializedName("age")
    var age: SettingAudienceAgeModel = SettingAudienceAgeModel(),
    @SerializedName("interests")
    var interests: List<InterestsModel> = ArrayList(),
    @SerializedName("behaviors")
    var behaviors: List<BehaviorsModel> = ArrayList(),
    @SerializedName("custom_audiences")
    var customAudiences: List<CustomAudiencesModel> = ArrayList(),
    @SerializedName("excluded_custom_audiences")
    var customAudiencesEx: List<CustomAudiencesExModel> = ArrayList(),
    @SerializedName("income")
    var incomes: List<IncomeModel> = ArrayList(),
    @SerializedName("life_events")
    var lifeEvents: List<LifeEventsModel> = ArrayList(),
    @SerializedName("industries")
    var industries: List<IndustriesModel> = ArrayList(),
    @SerializedName("product_audiences")
    var productAudiences: List<ProductAudiencesModel> = ArrayList(),
    @SerializedName("family_statuses")
    var familyStatuses: List<FamilyStatusesModel> = ArrayList(),
    @SerializedName("locales")
    var locales: List<LocalesModel> = ArrayList(),
    @SerializedName("geo_locations")
    var geoLocations: List<GeoLocationModel> = ArrayList(),
):Serializable
