/*
 * Lazy factory for DomesticMailingBasicViewModel: each invoke calls Koin's getViewModel on the
 * stored owner and passes the optional qualifier and parameters through unchanged.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.garmerel.boutir.activity.store.viewmodels.DomesticMailingBasicViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class DomesticMailingBasicViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) :
    Function0<ViewModel> {
    override fun invoke(): ViewModel {
        // The lookup goes through the owner's ViewModelStore, so repeated calls for one owner
        // return the stored instance instead of building a new one.
        return owner.getViewModel(DomesticMailingBasicViewModel::class, qualifier, parameters)
    }
}
