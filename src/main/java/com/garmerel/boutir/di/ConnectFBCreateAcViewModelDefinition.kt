/*
 * Builds a ConnectFBCreateAcViewModel for Koin without using the scope or any caller parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.ConnectFBCreateAcViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConnectFBCreateAcViewModelDefinition : (Scope, DefinitionParameters) -> ConnectFBCreateAcViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConnectFBCreateAcViewModel {
        // Each call constructs a new instance, since nothing is cached here.
        return ConnectFBCreateAcViewModel()
    }
}
