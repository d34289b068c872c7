/*
 * Supplies the currency and the request parameters that delivery option screens use, and is open
 * so subclasses can inherit both. getCurrencyType falls back to HKD when there is no account or it
 * has no currency, and createOptionParams copies one shipping option model into a map keyed by
 * snake_case names.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType

open class DeliveryBasicViewModel: BaseViewModel() {
    fun getCurrencyType(): CurrencyType {
        val currencyName = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // valueOf must match an enum constant name exactly and throws IllegalArgumentException for
        // any other string, including an unrecognised account currency.
        return CurrencyType.valueOf(currencyName)
    }

    fun createOptionParams(itemModel: BaseShippingOptionModel): HashMap<String, Any?> {
        // Each property is stored under its key even when its value is null; only id is left out.
        val params: HashMap<String, Any?> = HashMap()
        params["can_receive_cash"] = itemModel.canReceiveCash
        params["alfred_delivery_username"] = itemModel.alfredDeliveryUsername
        params["option_price"] = itemModel.optionPrice
        params["has_integration"] = itemModel.hasIntegration
        params["alfred_delivery_password"] = itemModel.alfredDeliveryPassword
        params["item_shipping_desc"] = itemModel.itemShippingDesc
        params["pay_on_delivery"] = itemModel.payOnDelivery
        params["shipping_option"] = itemModel.shippingOption
        params["courier_name"] = itemModel.courierName
        params["pickup_location_link"] = itemModel.pickupLocationLink
        params["meet_up"] = itemModel.isMeetUp
        // When id is empty, the "id" key is left out of the map entirely.
        if (itemModel.id.isNotEmpty()) params["id"] = itemModel.id
        return params
    }
}
