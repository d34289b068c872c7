/*
 * Wraps one private SharedPreferences file as an app-wide singleton, giving typed reads with fixed
 * fallback values and typed writes that commit synchronously. initPreferencesManager must run once
 * with a Context before any other call, because every read and write goes through the lateinit
 * preference field. Writes enter through saveDefaultData, which picks a private typed saver by the
 * runtime type of the value.
 */
package com.garmerel.boutir.manager

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager {

    companion object {
        /**
         * Built lazily from the nested Holder object, so every caller shares one instance and its
         * one preferences handle.
         */
        val shared: PreferencesManager by lazy { Holder.INSTANCE }
    }

    private lateinit var preference: SharedPreferences
    private val preferencesFileName = "user_info.xml"

    private object Holder {
        val INSTANCE = PreferencesManager()
    }

    fun initPreferencesManager(context: Context) {
        // Calling this again replaces the handle. Until it has been called, every other method
        // throws because preference is still uninitialized.
        preference = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE)
    }

    fun readBooleanData(key: String): Boolean {
        return preference.getBoolean(key, false)
    }

    fun readStringData(key: String): String {
        return preference.getString(key, "") ?: ""
    }

    fun readIntData(key: String): Int {
        // A missing key yields -1, so a stored -1 cannot be told apart from no value at all.
        return preference.getInt(key, -1)
    }

    fun readFlotData(key: String): Float {
        return preference.getFloat(key, 0f)
    }

    fun readLongData(key: String): Long {
        return preference.getLong(key, 0)
    }

    fun saveDefaultData(key: String, value: Any) {
        // A value of any other type, such as Double, matches no branch and is dropped without a
        // write. The commit result of the chosen saver is also discarded.
        when (value) {
            is String -> saveString(key, value)
            is Boolean -> saveBoolean(key, value)
            is Int -> saveInt(key, value)
            is Float -> saveFloat(key, value)
            is Long -> saveLong(key, value)
        }
    }

    fun deleteAllData() {
        // Removes a fixed set of six keys, each in its own edit and synchronous commit, and leaves
        // any other keys in the file untouched.
        preference.edit().remove(ACCESS_TOKEN).commit()
        preference.edit().remove(userEmail).commit()
        preference.edit().remove(ACCOUNT_ID).commit()
        preference.edit().remove(USER_PASSWORD).commit()
        preference.edit().remove(ACCOUNT_BRAND).commit()
        preference.edit().remove(PLAN_INFO).commit()
    }

    fun deleteData(key: String): Boolean {
        return preference.edit().remove(key).commit()
    }

    private fun saveString(key: String, value: String): Boolean {
        return preference.edit().putString(key, value).commit()
    }

    private fun saveBoolean(key: String, value: Boolean): Boolean {
        return preference.edit().putBoolean(key, value).commit()
    }

    private fun saveInt(key: String, value: Int): Boolean {
        return preference.edit().putInt(key, value).commit()
    }

    private fun saveFloat(key: String, value: Float): Boolean {
        return preference.edit().putFloat(key, value).commit()
    }

    private fun saveLong(key: String, value: Long): Boolean {
        return preference.edit().putLong(key, value).commit()
    }

}
