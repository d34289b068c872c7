/*
 * Represents a country whose short and full names are mapped from JSON, plus a selection flag.
 * Malaysia is the default, and countries sort by short name, then by full name.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CountryModel(
    @SerializedName("countryShortName")
    var shortName: String,

    @SerializedName("countryFullName")
    var fullName: String,

    var isSelected: Boolean = false

) : Serializable ,Comparable<CountryModel> {

    companion object {
        /**
         * Builds a new instance marked as selected on each call.
         */
        fun defaultCountry(): CountryModel {
            return CountryModel("MY", "MALAYSIA", true)
        }
        /**
         * Exact, case-sensitive match against either default name, so "MY" or "MALAYSIA" returns
         * true but "my" returns false.
         */
        fun isChangeDefaultCountry(countryName:String): Boolean{
            return countryName == defaultCountry().shortName ||countryName== defaultCountry().fullName
        }

    }
    /**
     * Ignores isSelected, so two countries that differ only in selection compare as 0 even though
     * the data-class equals treats them as unequal.
     */
    override fun compareTo(other: CountryModel): Int {
        return if(shortName.compareTo(other.shortName)>0){
            1
        }else if(shortName.compareTo(other.shortName)<0 ){
            -1
        }else{
             // Reached only when the short names are equal; the full name then breaks the tie.
             if (fullName.compareTo(other.fullName)>0 ){
                 1
             } else if(fullName.compareTo(other.fullName)<0 ) {
                -1
            } else {
                 0
             }
        }
    }
}
