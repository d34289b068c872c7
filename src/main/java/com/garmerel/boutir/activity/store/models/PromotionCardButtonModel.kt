/*
 * Serializable button label and link, both empty by default.
 */
package com.garmerel.boutir.activity.store.models

import java.io.Serializable

class PromotionCardButtonModel(
    var text: String = "",
    var url: String = ""
) : Serializable
