/*
 * Serializable data holder for a search field entry's title, optional subtitle, image and payload.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import java.io.Serializable

data class SearchTextFieldItem(var title: String,  var subTitle: String? = null,  var image: Int? = null,  var objData: Any? = null): Serializable {
}
