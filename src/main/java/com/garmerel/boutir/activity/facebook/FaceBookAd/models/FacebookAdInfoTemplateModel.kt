/*
 * Serializable holder for optional easy and advanced template entries, each null unless supplied.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class FacebookAdInfoTemplateModel(
    var easy: FacebookAdInfoTemplateItemModel? = null,
    var advanced: FacebookAdInfoTemplateItemModel? = null
): Serializable
