/*
 * Holds the editable state of a firework template form: an active flag, business id and email,
 * plus the channel and layout, which stay null until one is picked.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.FireworkChannelModel
import com.garmerel.boutir.activity.store.models.FireworkLayoutModel

data class FireworkTemplateFormModel(
    var isActive: Boolean = true,
    var businessId: String = "",
    var selectedChannel: FireworkChannelModel? = null,
    var selectedLayout: FireworkLayoutModel? = null,
    var email: String = ""
)
