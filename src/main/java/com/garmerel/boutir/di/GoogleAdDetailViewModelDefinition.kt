/*
 * Koin definition that builds a GoogleAdDetailViewModel for one campaign, identified by the
 * campaign resource name.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.GoogleAdDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The first injection parameter is read as the campaign resource name, so it must be a String.
 */
val GoogleAdDetailViewModelDefinition: Scope.(DefinitionParameters) -> GoogleAdDetailViewModel =
	{ (campaignResourceName: String) ->
		GoogleAdDetailViewModel(campaignResourceName)
	}
