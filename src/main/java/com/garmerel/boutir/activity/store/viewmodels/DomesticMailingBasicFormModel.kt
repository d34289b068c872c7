/*
 * Holds a domestic mailing form's state: the currency name (HKD by default), flags for the
 * EasyParcel and Anteraja options and the region, and their optional detail models. Because it is
 * Serializable, every non-null property value must also be serializable.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.AnterajaInfoModel
import com.garmerel.boutir.activity.store.models.LocalMailOptions
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.EasyParcelModel
import java.io.Serializable

data class DomesticMailingBasicFormModel(
    var currency: String = CurrencyType.HKD.currencyName,
    var showEasyParcelOption: Boolean = false,
    var isEasyParcel: Boolean = false,
    var easyParcel: EasyParcelModel? = null,
    var isHK: Boolean = true,

    var isShowAnteraja: Boolean = false,
    var localMailOptions: LocalMailOptions? = null,
    var anterajaModel: AnterajaInfoModel? = null,
) : Serializable
