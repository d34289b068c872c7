/*
 * Lists three edit-setting modes, and each carries its own name as its identifier.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.tools

enum class EditSettingAdType(val identifier : String) {
    creation("creation"),
    performance("performance"),
    extend("extend")
}
