/*
 * Holds a single mutable promo code, empty until it is set.
 */
package com.garmerel.boutir.model

class SignupInfo {
    var promoCode: String = ""
}
