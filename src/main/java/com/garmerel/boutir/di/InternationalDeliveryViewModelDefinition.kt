/*
 * Koin definition that builds an InternationalDeliveryViewModel, needing no dependencies and
 * reading none of the injection parameters passed in.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.InternationalDeliveryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val InternationalDeliveryViewModelDefinition: Scope.(DefinitionParameters) -> InternationalDeliveryViewModel =
	{ InternationalDeliveryViewModel() }
