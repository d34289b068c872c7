package com.garmerel.boutir.utils

import java.util.Date

/*
 * Receiver forms of the helpers in DateFunctions.kt, e.g. time.getToDate().getFormatterDate(). They
 * live in their own file because on the JVM each one has the same signature as its twin there.
 */

fun Long.getToDate(): Date = toDate

/**
 * Date-only text of this time, the same as toFormatString.
 */
fun Long.getToFormatString(): String = toFormatString

fun Date.getFormatterDate(): String = formatterDate

fun Date.getFormattedDateStringDateOnly(): String = formattedDateStringDateOnly

fun Date.getFormattedDate24String(): String = formattedDate24String

fun Date.getFormattedDate24YMDHm(): String = formattedDate24YMDHm

fun Date.getDateZero(): Date = dateZero

fun Date.getDateZeroTime(): Long = dateZeroTime

fun Date.getDateEndTime(): Long = dateEndTime

/**
 * Rounded away from zero to a whole number, e.g. 2.1 gives 3; the same as bigDecimalInt.
 */
fun Double.getBigDecimalInt(): Int = bigDecimalInt
