/*
 * Builds an FBPostLiveListViewModel from two sources: the MessengerMediaDataType passed as the
 * first injection parameter, and a FacebookMessengerCreateRepository looked up in the scope, which
 * must already be registered.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.FBPostLiveListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda61: Function2<Scope, DefinitionParameters, FBPostLiveListViewModel> = { scope: Scope, (type: MessengerMediaDataType): DefinitionParameters ->
  FBPostLiveListViewModel(
  type,
    scope.get<FacebookMessengerCreateRepository>()
  )
}
