package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.model.CurrencyType
import java.io.Serializable

/**
 * Alfred Locker form model
 */
data class AlfredLockerFormModel(
    var address: String = "",
    var phone: String = "",
    var currency: String = CurrencyType.HKD.currencyName,
    var price: String = "",
    var isAutomation: Boolean = false,
    var account: String = "",
    var password: String = ""
) : Serializable
