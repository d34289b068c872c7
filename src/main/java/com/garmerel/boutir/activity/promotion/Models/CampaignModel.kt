/*
 * Holds one promotion campaign as mapped from JSON by Gson through the @SerializedName keys:
 * description texts, type and state identifiers, timestamps, counts, amounts, email settings, and
 * nested tier and audience lists. The type and state are stored as raw identifier strings. They
 * are resolved into CreateCampaignFormType and ViewCampaignType values only when getCampaignType
 * or getCampaignStateType is called. The three date getters format the Long timestamps with the
 * same shared extensions. Java serialization of a campaign also covers the nested tier and
 * audience models, which are Serializable too.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate

import java.io.Serializable

class CampaignModel : Serializable {

    @SerializedName("detail_desc")
    var detailDesc = ""

    @SerializedName("audience_desc")
    var audienceDesc = ""

    @SerializedName("type_desc")
    var typeDesc = ""

    @SerializedName("name")
    var campaignName = ""

    /**
     * Raw identifier string that getCampaignType resolves; it defaults to the identifier of
     * CreateCampaignFormType.normal when the key is missing.
     */
    @SerializedName("type")
    var type = CreateCampaignFormType.normal.identifier

    @SerializedName("id")
    var campaignId = ""

    /**
     * Raw state identifier that getCampaignStateType resolves; it defaults to the identifier of
     * ViewCampaignType.ongoing.
     */
    @SerializedName("state_type")
    var stateType: String = ViewCampaignType.ongoing.identifier

    @SerializedName("target_type")
    var targetType: TargetType = TargetType.all

    @SerializedName("total_order_amount")
    var totalOrderAmount = 0.0

    /**
     * Timestamps stay 0 when the key is missing, and the date getters below format them without
     * checking for 0.
     */
    @SerializedName("start_datetime")
    var startDateTime: Long = 0

    @SerializedName("num_orders")
    var numOrderCount = 0

    @SerializedName("discount_amount")
    var discountAmount = 0.0

    @SerializedName("min_spend_amount")
    var minSpendAmount = 0.0

    @SerializedName("end_datetime")
    var endDateTime: Long = 0

    @SerializedName("num_customers")
    var numCustomers = 0

    @SerializedName("ctime")
    var cTime: Long = 0

    /**
     * Nothing in the model links this flag to minSpendAmount, so minSpendAmount keeps its value
     * even when the flag is false.
     */
    @SerializedName("has_min_spend_amount")
    var hasMinSpendAmount: Boolean = false

    @SerializedName("num_visits")
    var numViewCount = 0

    @SerializedName("num_email_sent")
    var numTotalSentCount = 0

    @SerializedName("num_email_opened")
    var numTotalOpenCount = 0

    /**
     * These nullable fields stay null when the key is missing, unlike the String fields above,
     * which default to an empty string.
     */
    @SerializedName("shortened_url")
    var shareCampaignUrl: String? = null

    @SerializedName("email_content")
    var emailContact: String? = null

    @SerializedName("email_subject")
    var emailSubject: String? = null

    @SerializedName("has_email_promotion")
    var hasEmailPromotion = false

    @SerializedName("discounts_by_tiers")
    var tierInfoModel: List<CampaignResultTierInfoModel>? = null

    @SerializedName("audiences")
    var offerModel: List<CampaignResultOfferInfoModel>? = null

    /**
     * Gson builds instances through this no-arg constructor, so the property initializers above
     * supply the values for any missing keys.
     */
    constructor() {}


    /**
     * Assigns every property. Its parameter order differs from the declaration order, so
     * positional calls must follow this list.
     */
    constructor(
        totalOrderAmount: Double,
        startDateTime: Long,
        campaignName: String,
        numOrderCount: Int,
        typeDesc: String,
        discountAmount: Double,
        minSpendAmount: Double,
        detailDesc: String,
        endDateTime: Long,
        audienceDesc: String,
        numCustomers: Int,
        type: String,
        campaignId: String,
        cTime: Long,
        hasMinSpendAmount: Boolean,
        stateType: String,
        targetType: TargetType,
        numViewCount: Int,
        numTotalSentCount: Int,
        numTotalOpenCount: Int,
        shareCampaignUrl: String?,
        emailContact: String?,
        emailSubject: String?,
        hasEmailPromotion: Boolean,
        tierInfoModel: List<CampaignResultTierInfoModel>?,
        offerModel: List<CampaignResultOfferInfoModel>?
    ) {
        this.totalOrderAmount = totalOrderAmount
        this.startDateTime = startDateTime
        this.campaignName = campaignName
        this.numOrderCount = numOrderCount
        this.typeDesc = typeDesc
        this.discountAmount = discountAmount
        this.minSpendAmount = minSpendAmount
        this.detailDesc = detailDesc
        this.endDateTime = endDateTime
        this.audienceDesc = audienceDesc
        this.numCustomers = numCustomers
        this.type = type
        this.campaignId = campaignId
        this.cTime = cTime
        this.hasMinSpendAmount = hasMinSpendAmount
        this.stateType = stateType
        this.targetType = targetType
        this.numViewCount = numViewCount
        this.numTotalSentCount = numTotalSentCount
        this.numTotalOpenCount = numTotalOpenCount
        this.shareCampaignUrl = shareCampaignUrl
        this.emailContact = emailContact
        this.emailSubject = emailSubject
        this.hasEmailPromotion = hasEmailPromotion
        this.tierInfoModel = tierInfoModel
        this.offerModel = offerModel
    }

    /**
     * Each date getter chains toDate and formattedDateStringDateOnly, so the start, end and
     * creation dates all come out in the same date-only form.
     */
    fun getFormatterStartDate(): String {

        return startDateTime.toDate.formattedDateStringDateOnly

    }

    fun getFormatterEndDate(): String {

        return endDateTime.toDate.formattedDateStringDateOnly

    }

    fun getFormatterCreateDate(): String {

        return cTime.toDate.formattedDateStringDateOnly

    }

    /**
     * Resolves the stored string through typeOf on every call; no result is cached.
     */
    fun getCampaignType(): CreateCampaignFormType {
        return CreateCampaignFormType.typeOf(type)
    }

    fun getCampaignStateType(): ViewCampaignType {
        return ViewCampaignType.typeOf(stateType)
    }
}
