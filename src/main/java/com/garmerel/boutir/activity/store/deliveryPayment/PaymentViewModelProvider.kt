/*
 * Function object that gets the PaymentViewModel scoped to the given owner through Koin's
 * getViewModel, forwarding the optional qualifier and parameters. Repeated calls on one owner
 * reuse the instance held in that owner's view model store.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.PaymentViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class PaymentViewModelProvider(private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters : ParametersDefinition? = null): () -> ViewModel {

    override fun invoke(): ViewModel {
        return owner.getViewModel(PaymentViewModel::class, qualifier, parameters)
    }
}
