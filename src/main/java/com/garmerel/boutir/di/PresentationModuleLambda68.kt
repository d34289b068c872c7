/*
 * Builds a MessengerBotDetailViewModel by pairing the MessengerBotInstanceModel passed as the
 * first injection parameter with a FacebookMessengerCreateRepository resolved from the scope; the
 * caller must supply the model, and the repository must be registered.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda68: Function2<Scope, DefinitionParameters, MessengerBotDetailViewModel> = { scope: Scope, (model: MessengerBotInstanceModel): DefinitionParameters ->
  MessengerBotDetailViewModel(
  model,
    scope.get<FacebookMessengerCreateRepository>()
  )
}
