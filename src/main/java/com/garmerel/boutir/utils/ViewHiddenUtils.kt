package com.garmerel.boutir.utils

import android.view.View

/*
 * Other spellings of View.isHidden (ViewUtils.kt): view.hidden = true and view.setHidden(true)
 * both make the view GONE, false makes it VISIBLE; view.isHidden() reads it.
 */

var View.hidden: Boolean
    get() = isHidden
    set(value) {
        isHidden = value
    }

// Renamed on the JVM only, where the setter of hidden already has this signature.
@JvmName("setHiddenState")
fun View.setHidden(hidden: Boolean) {
    isHidden = hidden
}

fun View.isHidden(): Boolean = isHidden
