/*
 * Holds a recipient's delivery details as a mutable, Java-serializable value, either left at its
 * defaults or filled by copying an order's recipient through onConversionData.
 */
package com.garmerel.boutir.activity.order.models

import java.io.Serializable

/**
 * Required text fields default to empty strings and optional ones to null, so the no-argument
 * instance made in onConversionData is valid before any field is set.
 */
data class ReceiverInfoModel(
	var city: String = "",
	var firstName: String = "",
	var lastName: String? = null,
	var address: String = "",
	var country: String = "",
	var addressState: String? = null,
	var postCode: String? = null,
	var phone: String = "",
	var hotLockerAddress: String = "",
	var spareAddress: String? = null,
	var hasSpareAddress: Boolean = false
) : Serializable {
	companion object {
		/**
		 * Overwrites all eleven fields from orderModel.receipient, so none of the constructor
		 * defaults remain in the result.
		 */
		fun onConversionData(orderModel: OrderModel): ReceiverInfoModel {
			return ReceiverInfoModel().apply {
				this.city = orderModel.receipient.city
				this.country = orderModel.receipient.country
				this.postCode = orderModel.receipient.postCode
				this.addressState = orderModel.receipient.addressState
				this.firstName = orderModel.receipient.firstName
				this.lastName = orderModel.receipient.lastName
				this.phone = orderModel.receipient.phone
				this.address = orderModel.receipient.address
				this.hotLockerAddress = orderModel.receipient.hotLockerAddress
				this.spareAddress = orderModel.receipient.spareAddress
				this.hasSpareAddress = orderModel.receipient.hasSpareAddress
			}
		}
	}
}
