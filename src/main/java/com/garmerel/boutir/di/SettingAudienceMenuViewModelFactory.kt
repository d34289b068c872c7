/*
 * Builds a SettingAudienceMenuViewModel for Koin, resolving its repository by type from the
 * current scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingAudienceMenuViewModel
import org.koin.core.definition.Definition

val SettingAudienceMenuViewModelFactory: Definition<SettingAudienceMenuViewModel> = {
    SettingAudienceMenuViewModel(
        repository = get()
    )
}
