/*
 * String helpers that fill "{key}" placeholders from a map, format and check numbers, find match
 * positions, strip whitespace and check the shape of an email address. Placeholders are replaced
 * one map entry at a time, so a value that itself contains a placeholder can be replaced again by
 * a later entry.
 */
@file:JvmName("StringExtensionKt")

package com.garmerel.boutir.utils

import java.text.DecimalFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

fun String.inject(map: Map<String, String>) : String {
    var injectText = this
    for ((key, value) in map.entries) {
        injectText = injectText.replace("{$key}", value)
    }
    return injectText
}

fun injects(targetText: String, map: Map<String, String>) : String {
    var injectText = targetText
    for ((key, value) in map.entries) {
        injectText = injectText.replace("{$key}", value)
    }
    return injectText
}

fun String.delInject(map: Map<String, String>) : String {
    var injectText = this
    for ((key, value) in map.entries) {
        // Only the bracketed form "({key})" is replaced, so a plain "{key}" is left as it is.
        injectText = injectText.replace("({$key})", value)
    }
    return injectText
}

fun String.formatAmountType() : String {
    val formatter = DecimalFormat("#,###,###")
    val amount = if (this.contains(","))
        this.replace(",", "")
    else
        this

    return formatter.format(amount.toDouble())
}

fun String.veriableNumber(): Boolean {

    // Accepts digits with an optional single dot between digits, so "12.5" passes but "12." and
    // ".5" do not.
    val p = Pattern.compile("^[0-9]+([.]?[0-9]+)?$")
    val m = p.matcher(this)

    val p1 = Pattern.compile("^[0-9]+$")
    val m1 = p1.matcher(this)

    return m.matches() || m1.matches()
}

fun String.isNumber(): Boolean {
    return try {
        toDouble()
        true
    } catch (ex: NumberFormatException) {
        false
    }
}

fun String.equalsIgnoreCase(targetStr: String): Boolean {
    return this.equals(targetStr, ignoreCase = true)
}

fun String.getToDouble(): Double{
    return toDoubleOrNull() ?: 0.0
}

fun String.indexsOf(target: String): List<Int> {
    val indexs = ArrayList<Int>()
    var index = indexOf(target, 0)
    while (index >= 0) {
        indexs.add(index)
        // Restarting one character later also finds overlapping matches: for example, "aa" in
        // "aaa" gives 0 and 1.
        index = indexOf(target, index + 1)
    }
    return indexs
}

fun String.replaceBlank(): String {
    // \s already covers tab, carriage return and newline, so every whitespace character is
    // removed.
    val p: Pattern = Pattern.compile("\t|\r|\n|\\s*")
    val m: Matcher = p.matcher(this)
    return m.replaceAll("")
}

fun String.isEmail(): Boolean {
    return if (this.isEmpty()) false else Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(this).matches()
}
