/*
 * Holds one saved audience's targeting choices as Serializable lists and scalars, with
 * @SerializedName setting the Gson keys of the snake_case fields. The methods differ in how much
 * they share: clone and the two exchange methods leave lists shared between objects, while
 * deepClone does not. reset mutates those shared lists in place, so the order of copying and
 * resetting decides what other objects see.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.google.gson.annotations.SerializedName
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/* min age */
const val targetAgeMin = 18

/* max age */
const val targetAgeMax = 65

/**
 * Defaults select both genders and ages 18 to 65, the same values as targetAgeMin and
 * targetAgeMax; serviceKey stays null until set.
 */
data class SavedAudiencesModel(
    var behaviors: MutableList<BehaviorsModel> = mutableListOf(),
    var industries: MutableList<IndustriesModel> = mutableListOf(),
    @SerializedName("geo_locations")
    var geoLocations: MutableList<GeoLocationModel> = mutableListOf(),
    var name: String = "",
    var interests: MutableList<InterestsModel> = mutableListOf(),
    @SerializedName("family_statuses")
    var familyStatuses: MutableList<FamilyStatusesModel> = mutableListOf(),
    var income: MutableList<IncomeModel> = mutableListOf(),
    @SerializedName("life_events")
    var lifeEvents: MutableList<LifeEventsModel> = mutableListOf(),
    var employers: MutableList<EmployersModel> = mutableListOf(),
    @SerializedName("custom_audiences")
    var customAudiences: MutableList<CustomAudiencesModel> = mutableListOf(),
    var majors: MutableList<MajorsModel> = mutableListOf(),
    var female: Boolean = true,
    var male: Boolean = true,
    var locales: MutableList<LocalesModel> = mutableListOf(),
    @SerializedName("key")
    var serviceKey: String? = null,
    @SerializedName("age_min")
    var ageMin: Int = 18,
    @SerializedName("age_max")
    var ageMax: Int = 65,
    var schools: MutableList<SchoolsModel> = mutableListOf(),
    @SerializedName("product_audiences")
    var productAudiences: MutableList<ProductAudiencesModel> = mutableListOf(),
    var jobTitles: MutableList<JobTitlesModel> = mutableListOf(),
    @SerializedName("excluded_custom_audiences")
    var excludedCustomAudiences: MutableList<CustomAudiencesExModel> = mutableListOf(),
) : Serializable, Cloneable {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): SavedAudiencesModel {
        // super.clone copies field references only, so adding to a list of the clone changes this
        // object's list too.
        return super.clone() as SavedAudiencesModel
    }

    fun deepClone() : SavedAudiencesModel {
        // A write-then-read round trip through a byte array yields new lists and elements; every
        // reachable object must be Serializable or writeObject throws NotSerializableException.
        val bos = ByteArrayOutputStream()
        val out = ObjectOutputStream(bos)
        out.writeObject(this)
        // Closing flushes the stream's buffer before toByteArray reads the bytes.
        out.close()

        val bis = ByteArrayInputStream(bos.toByteArray())
        val `in` = ObjectInputStream(bis)
        val obj  = `in`.readObject() as SavedAudiencesModel
        `in`.close()
        return obj
    }

    // Assigns all 21 fields by reference and returns this; pass source.deepClone() when the two
    // must not share lists.
    fun onexchange(source: SavedAudiencesModel): SavedAudiencesModel {
        behaviors = source.behaviors
        industries = source.industries
        geoLocations = source.geoLocations
        name = source.name
        interests = source.interests
        familyStatuses = source.familyStatuses
        income = source.income
        lifeEvents = source.lifeEvents
        employers = source.employers
        customAudiences = source.customAudiences
        majors = source.majors
        male = source.male
        female = source.female
        locales = source.locales
        serviceKey = source.serviceKey
        ageMin = source.ageMin
        ageMax = source.ageMax
        schools = source.schools
        productAudiences = source.productAudiences
        jobTitles = source.jobTitles
        excludedCustomAudiences = source.excludedCustomAudiences

        return this
    }

    // Takes only the 15 list fields, keeping this object's name, serviceKey, genders and age
    // range.
    fun onExchangeOtherInfo(source: SavedAudiencesModel): SavedAudiencesModel {
        behaviors = source.behaviors
        industries = source.industries
        geoLocations = source.geoLocations
        interests = source.interests
        familyStatuses = source.familyStatuses
        income = source.income
        lifeEvents = source.lifeEvents
        employers = source.employers
        customAudiences = source.customAudiences
        majors = source.majors
        locales = source.locales
        schools = source.schools
        productAudiences = source.productAudiences
        jobTitles = source.jobTitles
        excludedCustomAudiences = source.excludedCustomAudiences

        return this
    }

    // Lists are cleared, not replaced, so any model sharing them empties too; scalars return to
    // their constructor defaults.
    fun reset() {
        behaviors.clear()
        industries.clear()
        geoLocations.clear()
        name = ""
        interests.clear()
        familyStatuses.clear()
        income.clear()
        lifeEvents.clear()
        employers.clear()
        customAudiences.clear()
        majors.clear()
        male = true
        female = true
        locales.clear()
        serviceKey = null
        ageMin = 18
        ageMax = 65
        schools.clear()
        productAudiences.clear()
        jobTitles.clear()
        excludedCustomAudiences.clear()
    }

    // Joins element toString values with an ideographic comma and a space, so two items A and B
    // give "A、 B"; an empty list gives an empty string.
    fun formatData(items: List<*>): String {
        if (items.isEmpty())
            return ""

        return items.joinToString(separator = "、 ")
    }
}
