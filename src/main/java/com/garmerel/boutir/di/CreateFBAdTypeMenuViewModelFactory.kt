/*
 * Builds a CreateFBAdTypeMenuViewModel for Koin. Its repository comes from a named scope that is
 * created on first request and reused on later requests, not from the scope doing the resolving.
 * Every definition that opens the scope with the same section id therefore resolves against the
 * same scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdTypeMenuViewModel
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val CreateFBAdTypeMenuViewModelFactory: Definition<CreateFBAdTypeMenuViewModel> = {
    // The repository lives in the scope shared by the Facebook ad creation flow
    val faceBookAdScope = getKoin().getOrCreateScope(
        scopeId = DataModuleScope.createFBAdScopeSection.sectionId,
        qualifier = named(DataModuleScope.createFBAdScopeSection.scopeName)
    ).getScope(DataModuleScope.createFBAdScopeSection.sectionId)

    CreateFBAdTypeMenuViewModel(
        createFacebookAdRepository = faceBookAdScope.get()
    )
}
