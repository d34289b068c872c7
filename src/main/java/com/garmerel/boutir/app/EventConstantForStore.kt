/*
 * Groups small immutable value classes, each holding one or two properties and no logic beyond
 * what Kotlin generates for data classes. The nested classes are not marked inner, so they are
 * built without an outer instance, for example EventConstantForStore.TierInfoUpdate(true).
 */
package com.garmerel.boutir.app

import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.promotion.Models.CampaignDiscountModel
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.activity.promotion.Models.TargetMemberType
import com.garmerel.boutir.activity.promotion.Models.TierDiscountModel
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.model.SettingShippingType

/**
 * Serves only as a namespace: no code here creates or reads an instance of it.
 */
class EventConstantForStore {

    data class StorePaymentSettingUpdate(val paymentType: PaymentType)
    /**
     * Two instances are equal only when both settingShippingType and isCreate match, because data
     * class equality covers every constructor property.
     */
    data class StoreShippingEasyParcelUpdate(val settingShippingType: SettingShippingType, val isCreate: Boolean)

    data class CampaignDiscountOfferUpdate(val discount: CampaignDiscountModel)
    data class CampaignTierDiscountUpdate(val discount: List<TierDiscountModel>)
    data class CampaignArrayRefresh(val refresh: Boolean)
    data class CampaignDetailRefresh(val isRefreshDetail: Boolean)
    data class CampaignDidSelectedUpdate(val targetType: TargetMemberType)
    /**
     * Equality compares the lists element by element in order, so the same members in another
     * order give unequal instances.
     */
    data class CampaignDidSelectedUpdateForTargetMemberPage(val selectedMembers: List<SSMCustomer>)
    data class CampaignViewMemberRefresh(val isRefresh: Boolean)
    data class CampaignUpdateMemberList(val selectedMembers: List<SSMCustomer>)
    data class NewFeatureClickedCallBack(val isCreate: Boolean)
    data class CampaignUpdateEmailInfo(val createCampaignModel: CampaignFormModel)
    /**
     * The content is stored exactly as passed, with no trimming or checks.
     */
    data class CampaignEditEmailContent(val content: String)

    data class PlanUpdateReferralCodeState(val status: Boolean)

    // Tier Store
    data class TierUpdateConditionType(val conditionType: ConditionType)
    data class TierInfoUpdate(val isReload: Boolean)

    data class OnRefreshOrderListForNotification(val isRefresh: Boolean)

    data class OnRefreshChangeCountry(val isUpdate: Boolean)

    data class OnChangeCountryAfterBack(val selectedCountry: Country)

    data class OnChangeInBoxStatus(val isUpdate: Boolean)
}
