/*
 * Enumerates five product discount kinds, with no behavior attached.
 */
package com.garmerel.boutir.activity.product

enum class ProductDiscountType {
    normal, notToApply, applyToAll, memberPrice, tierPrice
}
