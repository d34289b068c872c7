/*
 * Koin definition that builds a RegisterShipAnyViewModel, needing no dependencies and reading none
 * of the injection parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.RegisterShipAnyViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val RegisterShipAnyViewModelDefinition: Scope.(DefinitionParameters) -> RegisterShipAnyViewModel =
	{ RegisterShipAnyViewModel() }
