/*
 * Builds an EditOtherAudienceViewModel for Koin from two sources: a ChangeAudienceFromModel passed
 * by the caller and a CreateFacebookAdRepository resolved from the scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EditOtherAudienceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EditOtherAudienceViewModelDefinition :
    (Scope, DefinitionParameters) -> EditOtherAudienceViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EditOtherAudienceViewModel {
        // The constructor is positional, so the caller's model must stay first and the repository
        // second. The caller must supply the model as the first definition parameter, while the
        // repository must already be registered.
        return EditOtherAudienceViewModel(
            parameters.component1<ChangeAudienceFromModel>(),
            scope.get<CreateFacebookAdRepository>()
        )
    }
}
