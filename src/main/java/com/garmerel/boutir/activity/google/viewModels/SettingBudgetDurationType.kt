/*
 * Wraps a BudgetDurationModel in one of two serializable variants, fb or google, so a when over
 * the sealed type covers both.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.model.BudgetDurationModel
import java.io.Serializable

sealed class SettingBudgetDurationType : Serializable {
    data class fb(val setting: BudgetDurationModel) : SettingBudgetDurationType()
    data class google(val setting: BudgetDurationModel) : SettingBudgetDurationType()
}
