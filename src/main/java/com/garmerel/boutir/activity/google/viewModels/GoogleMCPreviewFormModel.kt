/*
 * Holds a form's contact and address values as mutable strings that start empty, plus boolean
 * flags whose defaults leave the phone verification and phone-view flags off and the other three
 * on.
 */
package com.garmerel.boutir.activity.google.viewModels

/**
 * As a data class with every parameter defaulted, it can be built with no arguments, and equality
 * and copy cover all fields, flags included.
 */
data class GoogleMCPreviewFormModel (

    var email: String = "",
    var gmcId: String = "",
    var region: String = "",
    var language: String = "",
    var displayPhone: String = "",
    var countryCode: String = "",
    var phone: String = "",
    var country: String = "",
    var province: String = "",
    var city: String = "",
    var postCode: String = "",
    var address1 : String = "",
    var address2 : String = "",
    var fullAddress: String = "",

    var isVerifyPhone : Boolean = false,
    var showPhoneView : Boolean = false,
    var showProvinceDropdown : Boolean = true,
    var showCityDropdown : Boolean = true,
    var showPostCode : Boolean = true
)
