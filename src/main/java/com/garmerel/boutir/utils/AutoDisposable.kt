/*
 * Ties RxJava subscriptions to an Android Lifecycle. bind registers this object as an observer and
 * creates the container, add collects disposables, and ON_DESTROY disposes them all. bind must
 * come first: add before bind throws.
 */
package com.garmerel.boutir.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class AutoDisposable: LifecycleObserver {

    lateinit var compositeDisposable: CompositeDisposable

    fun bind(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        compositeDisposable = CompositeDisposable()
    }

    fun add(disposable: Disposable) {
        if (!::compositeDisposable.isInitialized) {
            throw NotImplementedError("must bind AutoDisposable to a Lifecycle first")
        }
        compositeDisposable.add(disposable)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // clear disposes every added item but leaves the container usable.
        compositeDisposable.clear()
    }
}
