/*
 * Carries an audience type, a navigation title and its untyped child items as one serializable
 * bundle.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class ChangeAudienceFromModel(
    var audienceType: SettingAudiencesType = SettingAudiencesType.behaviors,
    var naviTitle: String = "",
    var childItem: List<Any> = emptyList()
) : Serializable
