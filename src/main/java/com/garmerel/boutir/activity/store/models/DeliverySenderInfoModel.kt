/*
 * Holds a delivery sender's name, phone, detail address and optional district and area items; the
 * getters read an item's value for display or its key for selection, and give an empty string when
 * that item is null.
 */
package com.garmerel.boutir.activity.store.models

import java.io.Serializable

data class DeliverySenderInfoModel(
    var senderName: String = "",
    var senderPhone: String = "",
    var senderDistrict: DeliveryItemModel? = null,
    var senderArea: DeliveryItemModel? = null,
    var detailAddress: String = ""
): Serializable {

    fun getDisPlayArea(): String {
        return senderArea?.value ?: ""
    }

    fun getSelectedArea(): String {
        return senderArea?.key ?: ""
    }

    fun getDisPlayDistrict(): String {
        return senderDistrict?.value ?: ""
    }

    fun getSelectedDistrict(): String {
        return senderDistrict?.key ?: ""
    }

}
