/*
 * Holds a buyer's name, phone and email in a Serializable data class, and builds one from an
 * OrderModel.
 */
package com.garmerel.boutir.activity.order.models

import java.io.Serializable

data class BuyerInfoModel(
        var firstName: String = "",
        var lastName: String? = null,
        var phone: String = "",
        var email: String = ""
) : Serializable {
    companion object {
        /**
         * The names and phone come from the order's receiver, but the email comes from receipient.
         */
        fun onConversionData(orderModel: OrderModel): BuyerInfoModel {
            val result = BuyerInfoModel()
            result.firstName = orderModel.receiver.firstName
            result.lastName = orderModel.receiver.lastName
            result.phone = orderModel.receiver.phone
            result.email = orderModel.receipient.email
            return result
        }
    }
}
