/*
 * Immutable group of a code, a key and a status flag, compared by value.
 */
package com.garmerel.boutir.activity.store.models

data class IPayReturnTuple(val code: String, val key: String, val status: Boolean)
