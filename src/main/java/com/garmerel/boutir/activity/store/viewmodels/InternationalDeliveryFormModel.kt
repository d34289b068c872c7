/*
 * Serializable state of an international delivery form: the currency, which defaults to the HKD
 * name, flags for showing and choosing EasyParcel, and optional EasyParcel and air mail settings.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.AirMailOptions
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.EasyParcelModel
import java.io.Serializable

data class InternationalDeliveryFormModel(
    var currency: String = CurrencyType.HKD.currencyName,
    var showEasyParcelOption: Boolean = false,
    var isEasyParcel: Boolean = false,
    var easyParcel: EasyParcelModel? = null,
    var airMailOptions: AirMailOptions? = null
) : Serializable
