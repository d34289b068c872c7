/*
 * Modes passed by name in intent extras to the Instagram settings screen.
 */
package com.garmerel.boutir.activity.product

enum class InstagramSettingType {
    normal,
    ImportProduct,
    ImportPhoto,
    SetupStore,
    isOauth
}
