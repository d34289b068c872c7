/*
 * Serializable pair of an employer id and name, both required at construction.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class EmployersModel(
    var id: String,
    var name: String
): Serializable
