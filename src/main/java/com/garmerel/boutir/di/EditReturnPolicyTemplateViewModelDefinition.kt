/*
 * Koin definition that builds an EditReturnPolicyTemplateViewModel from a template String supplied
 * by the caller.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.EditReturnPolicyTemplateViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The template must be the first definition parameter.
 */
internal val EditReturnPolicyTemplateViewModelDefinition: Scope.(DefinitionParameters) -> EditReturnPolicyTemplateViewModel = { (template: String) ->
    EditReturnPolicyTemplateViewModel(template)
}
