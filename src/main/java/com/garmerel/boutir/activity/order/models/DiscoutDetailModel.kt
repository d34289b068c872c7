/*
 * Holds one discount entry's title and message, both empty by default.
 */
package com.garmerel.boutir.activity.order.models

data class DiscoutDetailModel(
        var title: String = "",
        var message: String = ""
)
