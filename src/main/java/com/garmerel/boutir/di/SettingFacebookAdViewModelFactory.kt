/*
 * Builds a SettingFacebookAdViewModel for Koin, resolving its repository by type from the current
 * scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingFacebookAdViewModel
import org.koin.core.definition.Definition

val SettingFacebookAdViewModelFactory: Definition<SettingFacebookAdViewModel> = {
    SettingFacebookAdViewModel(
        repository = get()
    )
}
