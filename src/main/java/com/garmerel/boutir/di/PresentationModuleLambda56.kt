/*
 * Builds an EditAirMailDeliveryViewModel from the first injection-time parameter, whose type the
 * constructor infers, so the caller must supply it.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.EditAirMailDeliveryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda56: Function2<Scope, DefinitionParameters, EditAirMailDeliveryViewModel> = { it: Scope, parameters: DefinitionParameters ->
  EditAirMailDeliveryViewModel(
  parameters.component1()
  )
}
