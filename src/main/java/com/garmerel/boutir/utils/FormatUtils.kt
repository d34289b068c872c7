/*
 * Object wrapper that delegates to the formattedDateStringDateOnly Date extension.
 */
package com.garmerel.boutir.utils

import java.util.Date

object FormatUtils {

    fun formattedDateStringDateOnly(date: Date): String {
        return date.formattedDateStringDateOnly
    }

}
