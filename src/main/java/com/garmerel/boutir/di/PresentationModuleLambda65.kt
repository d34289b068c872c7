/*
 * Builds an EditMessengerBotMessageViewModel from the Context supplied as the first injection
 * parameter; the scope is unused, so it fetches no other dependencies.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotMessageViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda65: Function2<Scope, DefinitionParameters, EditMessengerBotMessageViewModel> = { it: Scope, (context: Context): DefinitionParameters ->
  EditMessengerBotMessageViewModel(
  context
  )
}
