/*
 * Holds one Serializable targetRoas integer, which defaults to 0.
 */
package com.garmerel.boutir.activity.google.models

import java.io.Serializable

data class MaximizeConversionValue(
    var targetRoas: Int = 0,
) : Serializable
