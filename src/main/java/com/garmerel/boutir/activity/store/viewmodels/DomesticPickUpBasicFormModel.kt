/*
 * Holds the state of the domestic pick-up settings form: currency, EasyParcel flags and data, a
 * Hong Kong flag, pickup options and sender details. Its defaults describe an HKD store with
 * EasyParcel off. Being Serializable, it can be passed wherever java.io.Serializable is required.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.DeliverySenderInfoModel
import com.garmerel.boutir.activity.store.models.LocalPickupOptions
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.EasyParcelModel
import java.io.Serializable

data class DomesticPickUpBasicFormModel(
    var currency: String = CurrencyType.HKD.currencyName,
    var showEasyParcelOption: Boolean = false,
    var isEasyParcel: Boolean = false,
    var easyParcel: EasyParcelModel? = null,
    var isHK: Boolean = true,
    var localPickupOptions: LocalPickupOptions? = null,
    var senderInfo: DeliverySenderInfoModel? = null
): Serializable
