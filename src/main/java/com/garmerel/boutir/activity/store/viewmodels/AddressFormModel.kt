/*
 * Holds a chosen area and district as DeliveryItemModel plus free-text detail, formats them into a
 * locale-ordered address and reports whether any part is missing.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.DeliveryItemModel
import com.garmerel.boutir.utils.LanguageUtil
import java.io.Serializable

/**
 * Input address model
 */
data class AddressFormModel(var detailAddress: String = ""): Serializable {
    var selectAreaItem: DeliveryItemModel? = null
    var selectDistractItem: DeliveryItemModel? = null

    val selectedArea: String
        get() {
            return selectAreaItem?.key ?: ""
        }

    val selectedDistract: String
        get() {
            return selectDistractItem?.value ?: ""
        }

    fun getSelectAreaName(): String {
        // Prefers the item's value, falls back to its key when value is null, and gives "" with no
        // item.
        return selectAreaItem?.value ?: selectedArea
    }

    fun getSelectDistractName(): String {
        return selectDistractItem?.value ?: selectedDistract
    }

    fun getDisPlayAddress(): String {
        // Chinese lists area, district, detail top-down; other languages reverse it, one part per
        // line.
        return if (LanguageUtil.isChinese()) {
            "${getSelectAreaName()}\n${getSelectDistractName()}\n$detailAddress"
        } else {
            "$detailAddress\n${getSelectDistractName()}\n${getSelectAreaName()}"
        }
    }

    fun isEmpty(): Boolean {
        // Any single empty part counts as empty, e.g. a filled detail with no district item still
        // returns true.
        return this.getSelectAreaName().isEmpty() || this.getSelectDistractName().isEmpty() || this.detailAddress.isEmpty()
    }
}
