package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType
import com.garmerel.boutir.activity.store.viewmodels.DMShipAnyServiceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The service type must come first and the list second, because both are read by position.
 */
val DMShipAnyServiceViewModelDefinition: Scope.(DefinitionParameters) -> DMShipAnyServiceViewModel =
	{ parameters ->
		val type: DMShipAnyServiceType = parameters.component1()
		// the list's element type is taken from the view model's constructor
		DMShipAnyServiceViewModel(type, parameters.component2())
	}
