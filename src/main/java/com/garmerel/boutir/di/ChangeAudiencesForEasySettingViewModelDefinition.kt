/*
 * Builds a ChangeAudiencesForEasySettingViewModel for Koin. Its only input comes from the caller
 * at resolution time, not from anything registered in the scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesForEasySettingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChangeAudiencesForEasySettingViewModelDefinition :
    (Scope, DefinitionParameters) -> ChangeAudiencesForEasySettingViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChangeAudiencesForEasySettingViewModel {
        // The caller must pass a ChangeAudienceFromModel as the first definition parameter.
        // component1 reads position zero and casts it to that type, and any further parameters are
        // ignored.
        return ChangeAudiencesForEasySettingViewModel(
            parameters.component1<ChangeAudienceFromModel>()
        )
    }
}
