/*
 * Zero-argument factory that resolves GoogleMCPreviewModel through Koin on the given owner and
 * forwards the qualifier and parameters. Each invoke goes through the owner's ViewModelStore, so
 * repeated calls return the instance already held there.
 */
package com.garmerel.boutir.activity.google

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.garmerel.boutir.activity.google.viewModels.GoogleMCPreviewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class GoogleMCPreviewViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?) : Function0<ViewModel> {

    override fun invoke(): ViewModel {
        return owner.getViewModel(GoogleMCPreviewModel::class, qualifier, parameters)
    }
}
