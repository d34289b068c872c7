/*
 * Builds a MessengerBotSetUpReplyViewModel around a FacebookMessengerCreateRepository resolved
 * from the scope; it reads no caller parameters, so the repository registration alone supplies its
 * dependency.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotSetUpReplyViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda62: Function2<Scope, DefinitionParameters, MessengerBotSetUpReplyViewModel> = { scope: Scope, _: DefinitionParameters ->
  MessengerBotSetUpReplyViewModel(
  scope.get<FacebookMessengerCreateRepository>()
  )
}
