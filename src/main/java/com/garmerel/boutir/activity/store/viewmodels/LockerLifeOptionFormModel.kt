/*
 * Mutable, serializable holder for the text fields of a locker life option form.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.model.CurrencyType
import java.io.Serializable

/**
 * Fields start empty, except currency, which starts as HKD's currencyName, and optionHint, which
 * starts null.
 */
data class LockerLifeOptionFormModel(
    var address: String = "",
    var phone: String = "",
    var currency: String = CurrencyType.HKD.currencyName,
    var price: String = "",
    var optionHint: String? = null
) : Serializable
