package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.activity.store.viewmodels.LockerOptionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Parameters are positional: the shipping type first, then the list that the view model's
 * constructor expects.
 */
val LockerOptionViewModelDefinition: Scope.(DefinitionParameters) -> LockerOptionViewModel =
	{ parameters ->
		val shippingType: StoreShippingType = parameters.component1()
		// the list's element type is taken from the view model's constructor
		LockerOptionViewModel(shippingType, parameters.component2())
	}
