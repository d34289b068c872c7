/*
 * Nullable value wrapper. The asOptional extension wraps any receiver, even null.
 */
package com.garmerel.boutir.model

data class OptionalModel<T>(val value: T?)

fun <T> T?.asOptional(): OptionalModel<T> { return OptionalModel(this) }
