/*
 * Builds a HomePageViewModel for Koin with no dependencies or parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.HomePageViewModel
import org.koin.core.definition.Definition

val HomePageViewModelFactory: Definition<HomePageViewModel> = { HomePageViewModel() }
