/*
 * Builds a CreateFacebookAdViewModel for Koin; it takes no dependencies or parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdViewModel
import org.koin.core.definition.Definition

val CreateFacebookAdViewModelFactory: Definition<CreateFacebookAdViewModel> = { CreateFacebookAdViewModel() }
