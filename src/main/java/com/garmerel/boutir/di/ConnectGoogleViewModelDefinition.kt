/*
 * Koin definition that builds a ConnectGoogleViewModel with no dependencies and no use of
 * injection parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.ConnectGoogleViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ConnectGoogleViewModelDefinition: Scope.(DefinitionParameters) -> ConnectGoogleViewModel =
	{ ConnectGoogleViewModel() }
