package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.AlfredLockerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Expects the list as the first parameter; any further values are ignored.
 */
val AlfredLockerViewModelDefinition: Scope.(DefinitionParameters) -> AlfredLockerViewModel =
	{ parameters ->
		// the list's element type is taken from the view model's constructor
		AlfredLockerViewModel(parameters.component1())
	}
