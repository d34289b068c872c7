/*
 * Creates a MessengerBotMenuViewModel with an empty constructor call and never consults the scope
 * or the parameters passed in.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotMenuViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda60: Function2<Scope, DefinitionParameters, MessengerBotMenuViewModel> = { it: Scope, _: DefinitionParameters ->
  MessengerBotMenuViewModel(
  )
}
