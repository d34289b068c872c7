package com.garmerel.boutir.utils

/**
 * String checks for Java callers, through the single instance from getInstance().
 */
class StringCheckUtils private constructor() {

    companion object {
        private val single: StringCheckUtils by lazy { StringCheckUtils() }

        @JvmStatic
        fun getInstance(): StringCheckUtils = single
    }

    /**
     * True for null, "" and strings of whitespace only.
     */
    fun isBlank(str: String?): Boolean = str.isNullOrBlank()

    /**
     * True for a non-empty run of the digits 0-9 only, e.g. a stock count: "12" passes; "", "-1",
     * "1.5" and " 1" do not.
     */
    fun isNumer(str: String?): Boolean = !str.isNullOrEmpty() && str.all { it in '0'..'9' }

    /**
     * Same rule as ValidationUtils.isEmail.
     */
    fun isEmail(str: String?): Boolean = ValidationUtils.isEmail(str)

    /**
     * Null-safe, case-sensitive equality: two nulls are equal, a null and a string are not.
     */
    fun equals(str1: String?, str2: String?): Boolean = str1 == str2
}
