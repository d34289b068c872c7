/*
 * Holds the sender details and the chosen area and district for a delivery form, and is
 * Serializable so it can be passed between screens. Because the two selections are declared in the
 * class body, Kotlin leaves them out of the generated equals, hashCode, copy and toString.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.DeliveryItemModel
import com.garmerel.boutir.utils.LanguageUtil
import java.io.Serializable

data class DeliverInfoFormModel(
    var senderName: String = "",
    var senderPhone: String = "",
    var detailAddress: String = ""
) : Serializable {
    var selectAreaItem: DeliveryItemModel? = null
    var selectDistractItem: DeliveryItemModel? = null

    val selectedArea: String
        get() {
            return selectAreaItem?.key ?: ""
        }

    val selectedDistract: String
        get() {
            return selectDistractItem?.key ?: ""
        }

    /**
     * Gives the item's value when the language is Chinese and that value is non-null; otherwise it
     * gives the key. With no area chosen, it gives "".
     */
    val selectAreaName: String
        get() {
            return selectAreaItem?.takeIf { LanguageUtil.isChinese() }?.value
                ?: selectAreaItem?.key ?: selectedArea
        }

    val selectDistractName: String
        get() {
            return selectDistractItem?.takeIf { LanguageUtil.isChinese() }?.value
                ?: selectDistractItem?.key ?: selectedDistract
        }
}
