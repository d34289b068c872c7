/*
 * Holds an audience age range, defaulting to 13 through 65.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class SettingAudienceAgeModel(
    var min: Int = 13,
    var max: Int = 65,
):Serializable
