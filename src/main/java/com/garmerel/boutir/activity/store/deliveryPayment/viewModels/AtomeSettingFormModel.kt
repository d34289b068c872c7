/*
 * Mutable Atome activation code and password backing the settings form, both empty by default.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

data class AtomeSettingFormModel(
    var activeCode: String = "",
    var password: String = "",
)
