package com.garmerel.boutir.activity.promotion.Campaign

import io.reactivex.rxjava3.functions.Function

/** Adapts a Kotlin function to an RxJava [Function]. */
internal class RxFunctionAdapter<T, R>(private val function: (T) -> R) : Function<T, R> {
    /**
     * Lets a Kotlin function be passed where RxJava expects a Function. Exceptions pass through
     * unchanged.
     */
    override fun apply(t: T): R = function(t)
}
