/*
 * Converts dp to pixels and reports screen sizes. Every call reads the display metrics of App.me
 * afresh, and the class is reached through a lazily built shared instance.
 */
package com.garmerel.boutir.utils

import com.garmerel.boutir.app.App

class ScreenSizeUtil {
    companion object {
        val shared by lazy { Holder.instance }
    }

    private object Holder {
        val instance = ScreenSizeUtil()
    }

    fun dpToPx(dp: Float): Int {
        val density = App.me.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: for example,
        // 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, giving 26 px.
        return (dp * density + 0.5f).toInt()
    }

    fun dpToPx(dp: Int): Int {
        val density = App.me.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    fun screenWidth(): Int {
        return App.me.resources.displayMetrics.widthPixels
    }

    fun screenHeight(): Int {
        return App.me.resources.displayMetrics.heightPixels
    }

    fun longSide(): Int {
        val sw = App.me.resources.displayMetrics.widthPixels
        val sh = App.me.resources.displayMetrics.heightPixels
        // Returns the larger dimension, which stays the same after a rotation.
        return if (sw < sh) sh else sw
    }
}
