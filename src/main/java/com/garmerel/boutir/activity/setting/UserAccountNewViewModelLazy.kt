/*
 * Resolves UserAccountNewViewModel through Koin on demand: the owner, qualifier and parameters are
 * captured when the object is built and used only when it is invoked.
 */
package com.garmerel.boutir.activity.setting

import androidx.lifecycle.ViewModelStoreOwner
import com.garmerel.boutir.activity.viewmodels.UserAccountNewViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class UserAccountNewViewModelLazy(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> UserAccountNewViewModel {

    /**
     * Each call asks Koin for the view model scoped to the owner's ViewModelStore.
     */
    override fun invoke(): UserAccountNewViewModel {
        return owner.getViewModel(
            clazz = UserAccountNewViewModel::class,
            qualifier = qualifier,
            parameters = parameters
        )
    }

}
