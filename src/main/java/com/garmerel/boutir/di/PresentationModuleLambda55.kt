/*
 * Builds an EditOtherDeliveryViewModel from two injection-time parameters taken by position: first
 * a SettingShippingType, then a second value whose type the constructor decides.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.EditOtherDeliveryViewModel
import com.garmerel.boutir.model.SettingShippingType
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda55: Function2<Scope, DefinitionParameters, EditOtherDeliveryViewModel> = { it: Scope, parameters: DefinitionParameters ->
  EditOtherDeliveryViewModel(
  parameters.component1<SettingShippingType>(), parameters.component2()
  )
}
