/*
 * Koin definition that builds an OrderDetailsViewModel from an order id and an optional
 * OrderModel.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.viewModels.OrderDetailsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The parameters are positional, with the id first; the model is nullable, so callers may pass
 * null in its place.
 */
internal val OrderDetailsViewModelDefinition: Scope.(DefinitionParameters) -> OrderDetailsViewModel = { (orderId: String, model: OrderModel?) ->
    OrderDetailsViewModel(orderId, model)
}
