/*
 * Formats a Long as a date-only string through toDate and formattedDateStringDateOnly.
 */
@file:JvmName("LongUtilsKt")

package com.garmerel.boutir.utils

val Long.toFormatString: String
    get() = this.toDate.formattedDateStringDateOnly
