/*
 * Builds an EditMsgAddProductViewModel from a ProductModel passed by the caller as the first
 * injection parameter and a SubCateAddProductRepository resolved from the scope, so that
 * repository must be registered there.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMsgAddProductViewModel
import com.garmerel.boutir.activity.product.category.repository.SubCateAddProductRepository
import com.garmerel.boutir.activity.product.models.ProductModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda66: Function2<Scope, DefinitionParameters, EditMsgAddProductViewModel> = { scope: Scope, (model: ProductModel): DefinitionParameters ->
  EditMsgAddProductViewModel(
  model,
    scope.get<SubCateAddProductRepository>()
  )
}
