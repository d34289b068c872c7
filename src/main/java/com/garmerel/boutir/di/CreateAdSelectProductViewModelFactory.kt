/*
 * Builds a CreateAdSelectProductViewModel for Koin, taking its single dependency by type from the
 * current scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdSelectProductViewModel
import org.koin.core.definition.Definition

val CreateAdSelectProductViewModelFactory: Definition<CreateAdSelectProductViewModel> = { CreateAdSelectProductViewModel(get()) }
