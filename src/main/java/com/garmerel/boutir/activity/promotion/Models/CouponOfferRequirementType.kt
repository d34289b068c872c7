/*
 * Closed set of two coupon cases, a minimum-amount requirement or a discount, with amounts kept as
 * strings.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

sealed class CouponOfferRequirementType: Serializable {

    class requirement(val minAmount: String): CouponOfferRequirementType()

    /**
     * isAbsolute tells whether discountAmount is a fixed amount.
     */
    class discount(val isAbsolute: Boolean, val discountAmount: String): CouponOfferRequirementType()

}
