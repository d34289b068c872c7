/*
 * Koin definition that builds a CommonSummaryViewModel from the first definition parameter, whose
 * type is inferred from the constructor.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.viewmodels.CommonSummaryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val CommonSummaryViewModelDefinition: Scope.(DefinitionParameters) -> CommonSummaryViewModel = { params ->
    CommonSummaryViewModel(params.component1())
}
