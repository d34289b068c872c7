/*
 * State or province model whose shown name prefers the translation keyed by the app language,
 * falling back to name.
 */
package com.garmerel.boutir.activity.launch.country.models

import com.garmerel.boutir.utils.LanguageUtil

import java.io.Serializable
import java.util.HashMap

class NewStateProvinceModel : Serializable {
    var id = ""
    var name = ""
    var names: Map<String, String> = HashMap()
    var isProvince = false

    val disPlayName: String
        get() {
            val translateName = names[LanguageUtil.appLanguageType.identifier]
            return if (translateName != null && translateName.isNotEmpty()) {
                translateName
            } else name
        }

    /**
     * True on an exact match with any translation or the base name; empty input matches only an
     * empty name.
     */
    fun findTranslationItem(input: String): Boolean {
        names.values.find {
                language -> language == input
        }.orEmpty().also {
            if (it.isNotEmpty())
                return true
        }
        return name == input
    }
}
