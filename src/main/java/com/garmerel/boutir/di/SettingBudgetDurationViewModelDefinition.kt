/*
 * Koin definition that builds a SettingBudgetDurationViewModel from two injection parameters: a
 * BudgetModel and a SettingBudgetDurationType.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Parameters are matched by position, so callers must pass the BudgetModel first and the
 * SettingBudgetDurationType second.
 */
val SettingBudgetDurationViewModelDefinition: Scope.(DefinitionParameters) -> SettingBudgetDurationViewModel =
	{ (budgetModel: BudgetModel, type: SettingBudgetDurationType) ->
		SettingBudgetDurationViewModel(budgetModel, type)
	}
