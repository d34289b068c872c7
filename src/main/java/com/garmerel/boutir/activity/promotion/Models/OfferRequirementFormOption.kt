/*
 * Lists the options an offer, requirement or discount form can show. For each one it gives a title
 * and a description string resource. It also gives two flags: one true for the three
 * value-carrying options, and one true for offer and requireProduct.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.R

enum class OfferRequirementFormOption {
    offer, noRequirement, requirePrice, requireProduct, discountPercentage, discountCopuon, discountFreeGift;

    /**
     * Returns a string resource ID; offer has no branch and falls to else, giving 0, which is not
     * a valid resource ID.
     */
    fun getTitle(): Int {
        return when (this) {
            noRequirement -> R.string.TXT_Promotion_Campagin_Requirement_Nil
            requirePrice -> R.string.TXT_Promotion_Campagin_Requirement_Order_Over
            requireProduct -> R.string.TXT_Promotion_Campagin_Requriement_Product
            discountPercentage -> R.string.TXT_Promotion_Campaign_Bundle_Order_Discount
            discountCopuon -> R.string.TXT_Promotion_Campaign_Bundle_Cash_Coupon
            discountFreeGift -> R.string.TXT_Promotion_Campaign_Bundle_Select_Product
            else -> 0
        }
    }

    /**
     * The when has no else, so every constant must have a branch or the code will not compile;
     * offer and discountFreeGift share one description, and noRequirement reuses its title string.
     */
    fun getDescription(): Int {
        return when (this) {
            offer -> R.string.TXT_Promotion_Campaign_Free_Gift_Desc
            noRequirement -> R.string.TXT_Promotion_Campagin_Requirement_Nil
            requirePrice -> R.string.TXT_Promotion_Campagin_Requirement_Order_Over_Desc
            requireProduct -> R.string.TXT_Promotion_Campaign_Requirement_Desc
            discountPercentage -> R.string.TXT_Promotion_Campaign_Bundle_Order_Discount_Desc
            discountCopuon -> R.string.TXT_Promotion_Campaign_Bundle_Cash_Coupon_Desc
            discountFreeGift -> R.string.TXT_Promotion_Campaign_Free_Gift_Desc
        }
    }

    /**
     * True only for requirePrice, discountPercentage and discountCopuon; every other constant,
     * including offer, gives false.
     */
    fun getWillHasValue(): Boolean {
        return when(this) {
            requirePrice -> true
            discountPercentage -> true
            discountCopuon -> true
            else -> false
        }
    }

    /**
     * True only for offer and requireProduct.
     */
    fun getWillAddProduct(): Boolean {
        return when(this) {
            offer -> true
            requireProduct -> true
            else -> false
        }
    }
}
