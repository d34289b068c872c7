/*
 * Builds an EditBotReplyViewModel from a Context that the caller passes as the first injection
 * parameter and a FacebookMessengerCreateRepository resolved from the scope; a missing or wrongly
 * typed parameter fails at resolution.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditBotReplyViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda63: Function2<Scope, DefinitionParameters, EditBotReplyViewModel> = { scope: Scope, (context: Context): DefinitionParameters ->
  EditBotReplyViewModel(
  context,
    scope.get<FacebookMessengerCreateRepository>()
  )
}
