/*
 * Country model holding a region short code, dialing code and currency name, built either from
 * separate values or from one comma-separated line. The display name comes from the short code in
 * the app locale, and the flag drawable is looked up by name at runtime.
 */
package com.garmerel.boutir.activity.launch.country.models

import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.Toolbox

import java.io.Serializable
import java.util.Locale

class Country : Serializable {
    var isSelected: Boolean = false
    var name = ""
    var countryShortName = ""
    var countryCode = ""      // code
    var countryCodeStr = ""   // with '+'
    var currency = CurrencyType.USD.currencyName

    constructor()

    /**
     * For Country("HK", "852") with no currency, countryCodeStr becomes "+852" and currency falls
     * back to the HKD name; an empty code leaves countryCodeStr empty.
     */
    constructor(countryShortName: String, countryCode: String = "", currency: String? = null) {
        this.countryShortName = countryShortName
        this.countryCode = countryCode
        // set display code
        if (!countryCode.isEmpty()) {
            countryCodeStr = "+$countryCode"
        }
        if (currency != null && currency.isNotEmpty()) {    // if provide currencyName use it as default
            this.currency = currency
        } else {
            if (isHK())
                this.currency = CurrencyType.HKD.currencyName
            else if (isID())
                this.currency = CurrencyType.IDR.currencyName
            else if (isMY())
                this.currency = CurrencyType.MYR.currencyName
            else
                CurrencyType.USD.currencyName
        }
    }

    constructor(dateStr: String, formFile: Boolean) {
        // Expects at least two comma-separated fields, short code then dialing code; a line with
        // no comma makes arr[1] throw.
        val arr = dateStr.split(",").toTypedArray()
        countryShortName = arr[0]
        countryCode = arr[1]
        countryCodeStr = "+${arr[1]}"
        // get currency
        currency = arr.lastOrNull().orEmpty().takeIf { it.isNotEmpty() } ?: when(countryShortName) {
            "ID" -> CurrencyType.IDR.currencyName
            "HK" -> CurrencyType.HKD.currencyName
            "MY" -> CurrencyType.MYR.currencyName
            else -> CurrencyType.USD.currencyName
        }
        name = Locale(LanguageUtil.locale.language, countryShortName).displayCountry
    }

    // Flag drawable named "f_<lowercase country short name>"
    fun getResId() = Toolbox.appContext.resources.getIdentifier(
        "f_${countryShortName.lowercase(Locale.ROOT)}",
        "drawable",
        Toolbox.appContext.packageName
    )

    /**
     * Only an empty name triggers a lookup, and the result is stored, so a name already set here
     * or by the line constructor is returned as is even after the locale changes.
     */
    fun getDisplayName() : String {
        if (name.isEmpty()) {
            // set country name
            val currentLocale = LanguageUtil.locale
            name = Locale(currentLocale.language, countryShortName).displayCountry
        }

        return name
    }

    fun isHK() = countryShortName == "HK"
    fun isID() = countryShortName == "ID"
    fun isMY() = countryShortName == "MY"
}
