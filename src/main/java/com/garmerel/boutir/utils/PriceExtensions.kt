package com.garmerel.boutir.utils

/*
 * Receiver forms of getFormattedPrice, e.g. amount.getFormattedPrice(); see PriceUtils.kt for the
 * format. They live in their own file because on the JVM each one has the same signature as its
 * top-level twin.
 */

fun Double.getFormattedPrice(): String = getFormattedPrice(this)

fun Float.getFormattedPrice(): String = getFormattedPrice(this)

fun Int.getFormattedPrice(): String = getFormattedPrice(this)

fun Long.getFormattedPrice(): String = getFormattedPrice(this)

fun String.getFormattedPrice(): String = getFormattedPrice(this)
