package com.garmerel.boutir.activity.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Base of the screens' view models: the loading / success / failure state a screen observes, and
 * the subscriptions that end with the view model.
 */
open class BaseViewModel : ViewModel() {

    val loadingStatus = MutableLiveData<OutputProtocolType>()

    val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
