/*
 * Wraps a Kotlin one-argument lambda as an RxJava Function, returning whatever the lambda returns.
 */
package com.garmerel.boutir.manager.rx

import io.reactivex.rxjava3.functions.Function

internal class RxStoreFunctionAdapter(private val function: Function1<Any?, Any?>) : Function<Any?, Any?> {
    override fun apply(o: Any?): Any? {
        return function.invoke(o)
    }
}
