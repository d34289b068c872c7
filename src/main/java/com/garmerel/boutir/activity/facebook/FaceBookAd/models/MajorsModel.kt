/*
 * Serializable id and name pair for one major entry.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class MajorsModel(var id: String, var name: String): Serializable
