/*
 * Holds an optional reserved and an optional actual breakdown, both null by default.
 */
package com.garmerel.boutir.activity.credit.models

import java.io.Serializable

data class BreakdownModel(
    var reserved: BreakdownBaseModel? = null,
    var actual: BreakdownBaseModel? = null
) : Serializable {
}
