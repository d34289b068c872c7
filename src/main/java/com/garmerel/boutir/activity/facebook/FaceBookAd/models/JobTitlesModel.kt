/*
 * Serializable id and name pair for one job title entry.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class JobTitlesModel(var id: String, var name: String): Serializable
