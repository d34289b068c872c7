/*
 * Koin definition that builds a PeopleHomeViewModel with no dependencies and no use of injection
 * parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.people.viewModels.PeopleHomeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val PeopleHomeViewModelDefinition: Scope.(DefinitionParameters) -> PeopleHomeViewModel =
	{ PeopleHomeViewModel() }
