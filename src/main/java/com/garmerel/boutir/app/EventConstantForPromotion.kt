/*
 * Groups the promotion update payloads. Each data class wraps one value, so equality, hashing and
 * toString follow that value.
 */
package com.garmerel.boutir.app

import com.garmerel.boutir.activity.promotion.Models.CampaignDeliveryDiscountModel
import com.garmerel.boutir.activity.promotion.Models.FreeShippingDeliveryFromModel

import java.util.ArrayList

/*
* Wrapper classes for promotion event messages
* */
class EventConstantForPromotion {
    /**
     * Carries a whole list of free-shipping models as one update.
     */
    data class CampaignDeliveryTypesUpdate(val freeShippingDeliveryFromModels: ArrayList<FreeShippingDeliveryFromModel>)
    data class CampaignDeliveryDiscountUpdate(val campaignDeliveryDiscountModel: CampaignDeliveryDiscountModel)
}
