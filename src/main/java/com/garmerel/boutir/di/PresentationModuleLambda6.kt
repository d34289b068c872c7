/*
 * Builds a CategoryReorderViewModel whose only dependency, a CategoryRepository, comes from the
 * Koin scope, so that repository must be registered; caller parameters are ignored.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryReorderViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda6: Function2<Scope, DefinitionParameters, CategoryReorderViewModel> = { scope: Scope, _: DefinitionParameters ->
  CategoryReorderViewModel(
  scope.get<CategoryRepository>()
  )
}
