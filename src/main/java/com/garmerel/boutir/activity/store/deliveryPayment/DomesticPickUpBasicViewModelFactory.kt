/*
 * Wraps a Koin view-model lookup in a function object, so it can be passed wherever a () ->
 * ViewModel factory is expected.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import com.garmerel.boutir.activity.store.viewmodels.DomesticPickUpBasicViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the DomesticPickUpBasicViewModel from Koin, scoped to the given owner.
class DomesticPickUpBasicViewModelFactory(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
) : () -> ViewModel {

    /**
     * Each call asks Koin again, so an existing DomesticPickUpBasicViewModel in the owner's store
     * is returned instead of a new one. A null qualifier or null parameters are passed through
     * unchanged.
     */
    override fun invoke(): ViewModel {
        return owner.getViewModel(DomesticPickUpBasicViewModel::class, qualifier, parameters)
    }

}
