/*
 * Koin definition that builds a SettingMerchantCenterViewModel whose screen title is supplied by
 * the caller.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.SettingMerchantCenterViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The title must be passed as a String in the first injection parameter position.
 */
val SettingMerchantCenterViewModelDefinition: Scope.(DefinitionParameters) -> SettingMerchantCenterViewModel =
	{ (screenTitle: String) ->
		SettingMerchantCenterViewModel(screenTitle)
	}
