package com.garmerel.boutir.activity.store

/**
 * Top-level value, reachable package-wide without any HomePageFragment instance.
 */
val RefreshLocalHomePageKey = "RefreshLocalHomePageKey"
