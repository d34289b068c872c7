/*
 * Koin definition that builds a GoogleAdsPerformanceViewModel, needing no dependencies and reading
 * none of the injection parameters passed in.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.GoogleAdsPerformanceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val GoogleAdsPerformanceViewModelDefinition: Scope.(DefinitionParameters) -> GoogleAdsPerformanceViewModel =
	{ GoogleAdsPerformanceViewModel() }
