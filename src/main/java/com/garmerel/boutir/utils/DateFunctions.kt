package com.garmerel.boutir.utils

import java.util.Date

/*
 * Date helpers that take the value as an argument, e.g. getFormatterDate(getToDate(time)). The
 * same helpers with the value as receiver are in DateExtensions.kt. Times are epoch milliseconds
 * and days are local days, in the default time zone.
 */

/**
 * The current date and time, read anew on each access.
 */
val today: Date
    get() = getToday()

fun getToDate(time: Long): Date = time.toDate

/**
 * "yyyy年MM月dd日" in Chinese, otherwise e.g. "Mar 05, 2024".
 */
fun getFormatterDate(date: Date): String = date.formatterDate

/**
 * Medium date in the app language, e.g. "Mar 5, 2024".
 */
fun getFormattedDateStringDateOnly(date: Date): String = date.formattedDateStringDateOnly

/**
 * With seconds: "yyyy年MM月dd日 HH:mm:ss" in Chinese, otherwise e.g. "Mar 05, 2024 14:30:00".
 */
fun getFormattedDate24String(date: Date): String = date.formattedDate24String

/**
 * Without seconds: "yyyy年MM月dd日 HH:mm" in Chinese, otherwise e.g. "Mar 05, 2024 14:30".
 */
fun getFormattedDate24YMDHm(date: Date): String = date.formattedDate24YMDHm

/**
 * "Today", "Yesterday" or "N days ago", in the app language.
 */
fun getFormattedElapsedDays(date: Date): String = date.formattedElapsedDays

/**
 * The date at 00:00:00.000 of its day.
 */
fun getDateZero(date: Date): Date = date.dateZero

/**
 * Milliseconds of 00:00:00.000 on the date's day.
 */
fun getDateZeroTime(date: Date): Long = date.dateZeroTime

/**
 * Milliseconds of the end of the date's day (23:59:59).
 */
fun getDateEndTime(date: Date): Long = date.dateEndTime

/**
 * The date moved by day days (negative to go back), keeping its time of day.
 */
fun onLess(date: Date, day: Int): Date = date.onLess(day)

/**
 * Days from endDate to startDate as a fraction, e.g. 1.5 for 36 hours.
 */
fun differentDay(startDate: Long, endDate: Long): Double = startDate.differentDay(endDate)
