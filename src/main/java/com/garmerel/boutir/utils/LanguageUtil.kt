/*
 * Works out the app's UI language from a saved preference or the device locale, keeps it in the
 * shared appLanguageType and locale fields, and applies it to a Context's resource configuration.
 * initLocalLanguage reads the preference, falls back to the system's first locale, maps the name
 * to an AppLanguageType and hands it to selectLanguage; updateLanguage and both switchLanguage
 * overloads reuse that same path. selectLanguage saves the type's identifier under PREF_LANG
 * before applying it, so the next launch reads it back instead of the system locale. On API 24 and
 * up the caller gets a new configuration Context to use; below that the given Context's resources
 * are changed in place and the same Context is returned. initLocalLanguage initialises
 * PreferencesManager first, and the other entry points do not do this themselves.
 */
package com.garmerel.boutir.utils

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.telephony.TelephonyManager
import android.util.Log
import com.garmerel.boutir.manager.PreferencesManager
import java.util.Locale

object LanguageUtil {

    private val en = Locale.ENGLISH
    private val zhHant = Locale.TRADITIONAL_CHINESE
    private val zhHans = Locale.SIMPLIFIED_CHINESE
    private val ko = Locale.KOREAN
    private val ina = Locale("in")
    /**
     * Besides language ms and country MY, this locale also carries the variant MY.
     */
    private val malaysia = Locale("ms", "MY", "MY")
    private val thai = Locale("th")

    /**
     * Last Locale applied by createConfigurationResources or applyLanguage; it stays English until
     * a language is applied, and getCountryShortName upper-cases with it.
     */
    var locale: Locale = en
    /**
     * Current language; switchLanguage(AppLanguageType) compares against it to skip a switch to
     * the same value.
     */
    var appLanguageType: AppLanguageType = AppLanguageType.En

    fun isChinese(): Boolean {
        return appLanguageType == AppLanguageType.ZhHant || appLanguageType == AppLanguageType.ZhHans
    }

    // Upper-cased network country ISO code, "HK" when unavailable
    fun getCountryShortName(): String {
        // Only a missing TelephonyManager or a null ISO keeps this default; an empty ISO comes
        // back as an empty string.
        var countryCode = "HK"
        val manager = Toolbox.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        manager?.networkCountryIso?.let {
            countryCode = it.uppercase(locale)
        }
        return countryCode
    }

    fun initLocalLanguage(mContext: Context): Context {
        PreferencesManager.shared.initPreferencesManager(mContext)

        var spLanguage = PreferencesManager.shared.readStringData(PREF_LANG)
        // An empty preference means nothing has been saved yet, so the name comes from the system
        // locale.
        if (spLanguage.isEmpty()) {
            // Below API 24 only the bare language code is read, so both Chinese scripts arrive as
            // "zh"; from API 24 the first LocaleList entry is checked for a script, e.g.
            // "zh-Hant-TW" gives "zh-Hant", while "ko-KR" gives "ko".
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                spLanguage = Locale.getDefault().language
            } else {
                val localeList = LocaleList.getDefault()
                when {
                    localeList.get(0).toLanguageTag().startsWith("zh-Hant") -> {
                        spLanguage = "zh-Hant"
                    }
                    localeList.get(0).toLanguageTag().startsWith("zh-Hans") -> {
                        spLanguage = "zh-Hans"
                    }
                    else -> {
                        spLanguage = localeList.get(0).language
                    }
                }
            }
        }
        val curLanguage = spLanguage

        val message = "curLanguage -> $curLanguage"
        if (AppUtils.shared.isDebug()) {
            Log.i(LanguageUtil::class.java.simpleName, message)
        }

        appLanguageType = AppLanguageType.systemLanNameFormatLanguageType(curLanguage)

        // selectLanguage saves the resolved identifier, so after this first call the preference is
        // no longer empty and the system locale is not read again.
        return selectLanguage(mContext, appLanguageType)
    }

    /**
     * Reapplies the stored type without reading the preference, returning the Context to use on
     * API 24 and up.
     */
    fun updateLanguage(mContext: Context): Context {
        return selectLanguage(mContext, appLanguageType)
    }

    fun switchLanguage(mContext: Context, language: AppLanguageType) {
        // Returning early skips both saving and reapplying; in both overloads the Context from
        // selectLanguage is discarded, so only its in-place changes to the passed resources take
        // effect.
        if (language == appLanguageType) {
            return
        }
        appLanguageType = language
        selectLanguage(mContext, language)
    }

    /**
     * With no argument the saved PREF_LANG value is re-read and reapplied; there is no same-value
     * shortcut, so this always saves and applies.
     */
    fun switchLanguage(mContext: Context, language: String = "") {
        val languageType: AppLanguageType
        if (language.isNotEmpty()) {
            languageType = AppLanguageType.systemLanNameFormatLanguageType(language)
        } else {
            val langSP = PreferencesManager.shared.readStringData(PREF_LANG)
            languageType = AppLanguageType.systemLanNameFormatLanguageType(langSP)
        }
        appLanguageType = languageType
        selectLanguage(mContext, languageType)
    }

    /**
     * Maps each type to its Locale; En and any type not listed fall through to English.
     */
    private fun onConversionLocale(language: AppLanguageType): Locale {
        return when (language) {
            AppLanguageType.ZhHant -> {
                zhHant
            }
            AppLanguageType.ZhHans -> {
                zhHans
            }
            AppLanguageType.Ko -> {
                ko
            }
            AppLanguageType.Ms -> {
                malaysia
            }
            AppLanguageType.Thai -> {
                thai
            }
            AppLanguageType.INA -> {
                ina
            }
            else -> {
                en
            }
        }
    }

    private fun selectLanguage(mContext: Context, language: AppLanguageType): Context {
        // Saved on every call, even when the value has not changed, and before the configuration
        // is touched.
        PreferencesManager.shared.saveDefaultData(PREF_LANG, language.identifier)
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            createConfigurationResources(mContext, language)
        } else {
            applyLanguage(mContext, language)
            mContext
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun createConfigurationResources(mContext: Context, language: AppLanguageType): Context {
        val resources = mContext.resources
        val configuration = resources.configuration
        locale = onConversionLocale(language)

        // The LocaleList holds only this one locale, so no fallback locales are kept in the
        // configuration.
        configuration.setLocales(LocaleList(locale))

        // Updating the existing Resources as well means the passed Context also shows the new
        // locale, not only the returned configuration Context.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return mContext.createConfigurationContext(configuration)
    }

    private fun applyLanguage(mContext: Context, language: AppLanguageType) {
        val resources = mContext.resources
        val configuration = resources.configuration
        locale = onConversionLocale(language)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            // Below API 24 there is no configuration Context to return, so the change is pushed
            // into the existing Resources in place.
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
