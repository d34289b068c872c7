/*
 * Mutable form state for a user account: address and phone text plus flags for which sections to
 * show.
 */
package com.garmerel.boutir.activity.viewmodels

/**
 * Defaults: empty text, every show flag true, isVerifyPhone false.
 */
data class UserAccountFormModel(
    var userName: String = "",
    var country: String = "",
    var province: String = "",
    var city: String = "",
    var postCode: String = "",
    var address1: String = "",
    var address2: String = "",
    var countryCode: String = "",
    var phone: String = "",
    var showProvinceDropdown: Boolean = true,
    var showCityDropdown: Boolean = true,
    var showPostCode: Boolean = true,
    var showChangePwd: Boolean = true,
    var showAddressInfo: Boolean = true,
    var isVerifyPhone: Boolean = false
)
