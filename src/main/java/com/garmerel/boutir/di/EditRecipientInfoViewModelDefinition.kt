/*
 * Koin definition that builds an EditRecipientInfoViewModel around an OrderModel supplied by the
 * caller.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.viewModels.EditRecipientInfoViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Parameters are read by position, so the OrderModel must be passed first.
 */
internal val EditRecipientInfoViewModelDefinition: Scope.(DefinitionParameters) -> EditRecipientInfoViewModel = { (model: OrderModel) ->
    EditRecipientInfoViewModel(model)
}
