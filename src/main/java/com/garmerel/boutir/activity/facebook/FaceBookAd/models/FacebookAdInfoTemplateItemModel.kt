/*
 * Serializable ad info template entry holding a list of names and one description.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class FacebookAdInfoTemplateItemModel(
    var names: List<String>,
    var description: String
): Serializable
