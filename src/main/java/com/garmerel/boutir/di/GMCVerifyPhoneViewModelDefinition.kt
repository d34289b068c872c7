/*
 * Koin definition that builds a GMCVerifyPhoneViewModel from two positional definition parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.VerifyPhoneType
import com.garmerel.boutir.activity.google.viewModels.GMCVerifyPhoneViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The VerifyPhoneType must come first and the message String second, because destructuring reads
 * parameters by position.
 */
internal val GMCVerifyPhoneViewModelDefinition: Scope.(DefinitionParameters) -> GMCVerifyPhoneViewModel = { (type: VerifyPhoneType, message: String) ->
    GMCVerifyPhoneViewModel(type, message)
}
