/*
 * Repository mode: creation after onClearData, Performance once editAdContent loads an ad.
 */
package com.garmerel.boutir.activity.google.tools

enum class SettingAdType {
    creation,
    Performance
}
