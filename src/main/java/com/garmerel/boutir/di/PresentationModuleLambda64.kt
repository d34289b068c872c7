/*
 * Builds an EditMessengerBotKeywordViewModel from the first two injection parameters in order,
 * with their types inferred from the constructor; it resolves nothing from the scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotKeywordViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda64: Function2<Scope, DefinitionParameters, EditMessengerBotKeywordViewModel> = { it: Scope, parameters: DefinitionParameters ->
  EditMessengerBotKeywordViewModel(
  parameters.component1(),
    parameters.component2()
  )
}
