/*
 * Builds a MessengerBotPerformanceViewModel from the MessengerMediaDataType the caller supplies as
 * the first injection parameter; the scope is ignored, so that type is its only input.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotPerformanceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda67: Function2<Scope, DefinitionParameters, MessengerBotPerformanceViewModel> = { it: Scope, (type: MessengerMediaDataType): DefinitionParameters ->
  MessengerBotPerformanceViewModel(
  type
  )
}
