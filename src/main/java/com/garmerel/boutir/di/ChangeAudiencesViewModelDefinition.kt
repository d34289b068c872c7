/*
 * Builds a ChangeAudiencesViewModel for Koin from a ChangeAudienceFromModel that the caller
 * supplies when resolving it. The scope argument is not used.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChangeAudiencesViewModelDefinition :
    (Scope, DefinitionParameters) -> ChangeAudiencesViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ChangeAudiencesViewModel {
        // Only the first definition parameter is read, and it must be a ChangeAudienceFromModel.
        // Extra parameters are ignored, and a value of another type fails the cast.
        return ChangeAudiencesViewModel(
            parameters.component1<ChangeAudienceFromModel>()
        )
    }
}
