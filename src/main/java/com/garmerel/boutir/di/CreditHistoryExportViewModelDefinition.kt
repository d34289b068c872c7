/*
 * Koin definition that makes a new CreditHistoryExportViewModel on each resolution, ignoring any
 * definition parameters passed in.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.credit.viewModels.CreditHistoryExportViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val CreditHistoryExportViewModelDefinition: Scope.(DefinitionParameters) -> CreditHistoryExportViewModel = {
    CreditHistoryExportViewModel()
}
