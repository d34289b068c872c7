/*
 * Builds a ChangeCountryViewModel for Koin from the caller's Country and a repository resolved
 * from the container.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.viewModel.ChangeCountryViewModel
import org.koin.core.definition.Definition

val ChangeCountryViewModelFactory: Definition<ChangeCountryViewModel> = { (country: Country) ->
    ChangeCountryViewModel(
        country = country,
        repository = get()
    )
}
