/*
 * Maps campaign kind strings to enum constants in two ways: Gson uses the @SerializedName on each
 * constant except normal, and typeOf looks strings up by identifier.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.google.gson.annotations.SerializedName

enum class CreateCampaignFormType(val identifier: String) {
    normal("normal"),
    @SerializedName("FirstTimeDiscountCampaign") firstTimePurchase("FirstTimeDiscountCampaign"),
    @SerializedName("SelectedMemberDiscountCampaign") seasonal("SelectedMemberDiscountCampaign"),
    @SerializedName("FreeShippingCampaign") feeShipping("FreeShippingCampaign"),
    @SerializedName("FreeGiftCampaign") freeGift("FreeGiftCampaign"),
    @SerializedName("ProductDiscountCampaign") productDiscount("ProductDiscountCampaign");

    companion object {
        /**
         * Compares name with each identifier exactly and case-sensitively, so "FreeGiftCampaign"
         * gives freeGift, while "normal" or any unmatched text falls back to normal.
         */
        fun typeOf(name: String): CreateCampaignFormType {
            return when (name) {
                firstTimePurchase.identifier -> return firstTimePurchase
                seasonal.identifier -> return seasonal
                feeShipping.identifier -> return feeShipping
                freeGift.identifier -> return freeGift
                productDiscount.identifier -> productDiscount
                else -> return normal
            }
        }
    }
}
