/*
 * Koin definition that builds a SettingAdDetailViewModel, needing no dependencies and reading none
 * of the injection parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.SettingAdDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SettingAdDetailViewModelDefinition: Scope.(DefinitionParameters) -> SettingAdDetailViewModel =
	{ SettingAdDetailViewModel() }
