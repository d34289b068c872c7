/*
 * Koin definition that builds a CategoryManagerViewModel. Its CategoryRepository comes from the
 * scope's own definitions, not from the injection parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryManagerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Creation fails if no CategoryRepository definition can be resolved from this scope.
 */
val CategoryManagerViewModelDefinition: Scope.(DefinitionParameters) -> CategoryManagerViewModel =
	{
		val categoryRepository = get<CategoryRepository>()
		CategoryManagerViewModel(categoryRepository)
	}
