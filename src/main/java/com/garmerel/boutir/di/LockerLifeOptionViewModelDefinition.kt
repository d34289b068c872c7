package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.LockerLifeOptionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Only the first parameter is read, and it must be the list the constructor expects.
 */
val LockerLifeOptionViewModelDefinition: Scope.(DefinitionParameters) -> LockerLifeOptionViewModel =
	{ parameters ->
		// the list's element type is taken from the view model's constructor
		LockerLifeOptionViewModel(parameters.component1())
	}
