/*
 * Supplies the home page view model lazily. Each invoke asks Koin for a HomePageViewModel scoped
 * to the stored owner, with the optional qualifier and parameters.
 */
package com.garmerel.boutir.activity.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.garmerel.boutir.activity.store.viewmodels.HomePageViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class HomePageViewModelProvider(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
) : () -> ViewModel {

    /**
     * Calls made with the same owner get the instance kept in that owner's ViewModelStore rather
     * than a new one.
     */
    override fun invoke(): ViewModel = owner.getViewModel<HomePageViewModel>(qualifier, parameters)
}
