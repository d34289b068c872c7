/*
 * Lists the app's languages, each with an identifier string that Gson also uses as its serialized
 * name. The companion maps either an exact identifier or a system language name to a type and
 * falls back to En. getSubscriptionRegion turns a language into a query-string fragment.
 */
package com.garmerel.boutir.utils

import com.google.gson.annotations.SerializedName

enum class AppLanguageType(val identifier: String) {
    @SerializedName("en")
    En("en"),
    @SerializedName("zh-Hant")
    ZhHant("zh-Hant"),
    @SerializedName("zh-Hans")
    ZhHans("zh-Hans"),
    @SerializedName("ko")
    Ko("ko"),
    @SerializedName("ms")
    Ms("ms"),

    @SerializedName("Thai")
    Thai("Thai"),

    @SerializedName("ina")
    INA("ina");

    companion object {
        fun enumOf(name: String): AppLanguageType {
            val type = En
            // The match is exact and case-sensitive, so "EN" or any unknown name resolves to En.
            return AppLanguageType.values().firstOrNull { it.identifier == name } ?: type
        }
        fun systemLanNameFormatLanguageType(name: String): AppLanguageType{
            // Substring checks run top to bottom and the first match wins, so "zh-Hant-TW" gives
            // ZhHant; the loose "in" test comes last and catches only names that nothing earlier
            // matched.
            return when {
                name.contains("zh-Hant") -> {
                    ZhHant
                }
                name.contains("zh-Hans") -> {
                    ZhHans
                }
                name.contains("ko") -> {
                    Ko
                }
                name.contains("ms") -> {
                    Ms
                }
                name.contains("Th") -> {
                    Thai
                }
                name.contains("in") -> {
                    INA
                }
                else -> {
                    En
                }
            }
        }
    }

    fun getSubscriptionRegion(): String{
        // Each fragment begins with "&" so it can be appended to an existing query; En and Ko
        // return an empty string.
        return when(this) {
            Ms -> "&region=MY"
            ZhHans, ZhHant -> "&region=HK"
            Thai -> "&region=Others"
            INA -> "&region=IND"
            else -> ""
        }
    }

}
