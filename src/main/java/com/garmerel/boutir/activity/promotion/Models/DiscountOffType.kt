/*
 * Two discount kinds, each paired with a snake_case identifier string.
 */
package com.garmerel.boutir.activity.promotion.Models

enum class DiscountOffType(val identifier: String) {
    singleDiscount("single_discount"),
    doubleDiscount("double_discount"),
}
