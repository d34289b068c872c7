/*
 * Builds a SetupMessengerViewModel from the MessengerBotResponse supplied as the first injection
 * parameter; it fetches nothing from the scope, so the response is its only input.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.SetupMessengerViewModel
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda69: Function2<Scope, DefinitionParameters, SetupMessengerViewModel> = { it: Scope, (response: MessengerBotResponse): DefinitionParameters ->
  SetupMessengerViewModel(
  response
  )
}
