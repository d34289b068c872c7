/*
 * Builds a CreateFacebookAdDetailVM for Koin, resolving its single dependency from the current
 * scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdDetailVM
import org.koin.core.definition.Definition

val CreateFacebookAdDetailVMFactory: Definition<CreateFacebookAdDetailVM> = { CreateFacebookAdDetailVM(get()) }
