/*
 * Koin definition that builds a CheckTaskListViewModel with no dependencies and no use of
 * injection parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.CheckTaskListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CheckTaskListViewModelDefinition: Scope.(DefinitionParameters) -> CheckTaskListViewModel =
	{ CheckTaskListViewModel() }
