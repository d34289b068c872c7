/*
 * Builds an OrderListViewModel for Koin with no dependencies or parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.order.viewModels.OrderListViewModel
import org.koin.core.definition.Definition

val OrderListViewModelFactory: Definition<OrderListViewModel> = { OrderListViewModel() }
