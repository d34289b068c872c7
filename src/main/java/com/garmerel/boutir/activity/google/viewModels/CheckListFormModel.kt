/*
 * Serializable holder of an optional task model and a removal flag that defaults to true.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.google.models.OnboardTaskModel
import java.io.Serializable

data class CheckListFormModel(
    var taskModel: OnboardTaskModel? = null,
    var isRemoveAll: Boolean = true
) : Serializable
