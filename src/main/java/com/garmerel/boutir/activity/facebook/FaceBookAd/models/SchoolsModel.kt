/*
 * Serializable id and name pair for one school entry.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class SchoolsModel(var id: String, var name: String): Serializable
