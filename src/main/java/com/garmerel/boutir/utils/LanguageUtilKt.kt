/*
 * Holds the preference key LanguageUtil saves and reads the language under.
 */
@file:JvmName("LanguageUtilKt")

package com.garmerel.boutir.utils

val PREF_LANG: String = "PREF_LANG"
