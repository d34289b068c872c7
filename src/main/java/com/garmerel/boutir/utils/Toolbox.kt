package com.garmerel.boutir.utils

import android.content.Context

/**
 * Holds the application context for helpers that have no Context of their own. App sets
 * appContext in onCreate, before any of them runs; reading it earlier throws
 * UninitializedPropertyAccessException. Java reads it as the static field Toolbox.appContext.
 */
object Toolbox {
    lateinit var appContext: Context
}
