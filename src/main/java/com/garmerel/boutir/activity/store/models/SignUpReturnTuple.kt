/*
 * Bundles a sign-up result: the pre-registration flag, user id and token.
 */
package com.garmerel.boutir.activity.store.models

data class SignUpReturnTuple(
    val isPreReg: Boolean,
    val userId: String,
    val token: String
)
