/*
 * Wraps a possibly absent AccountCreditModel in a Serializable holder.
 */
package com.garmerel.boutir.activity.credit.models

import java.io.Serializable

data class RxAccountCreditModel(
    var creditModel: AccountCreditModel? = null
) : Serializable
