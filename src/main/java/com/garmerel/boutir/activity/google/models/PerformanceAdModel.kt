/*
 * Describes one performance ad read from JSON, with its campaign, budget, times, metrics and
 * review status. getBidStrategyModel and getBudgetModel build a new object on each call, so
 * changes to their results do not change this ad.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.model.AdMessageModel
import com.garmerel.boutir.model.CreativeModel
import com.garmerel.boutir.model.DisplayedStatusModel

import java.io.Serializable

data class PerformanceAdModel(
    @SerializedName("name")
    var adName: String = "",
    var campaign: Campaign,
    @SerializedName("campaign_budget")
    var campaignBudget: CampaignBudget,
    @SerializedName("start_time")
    var startTime: Long,
    @SerializedName("end_time")
    var endTime: Long,
    var key: String = "",
    @SerializedName("ad_group_ad")
    var adGroupAdModel: GoogleAdGroupAdModel? = null,
    var metrics: Metric,
    @SerializedName("ad_time_type")
    var adTimeType: ViewCampaignType = ViewCampaignType.ongoing,
    @SerializedName("ad_group_criterions")
    var googleAdItemModels: CreativeModel? = null,
    var message: AdMessageModel? = null,
    var unread: Boolean = true,
    @SerializedName("displayed_status")
    var displayedStatus: DisplayedStatusModel? = null
) :Serializable{


    // bidding
    fun getBidStrategyModel(): BidStrategyModel {
        val bidModel = BidStrategyModel()

        // Only a positive target turns ROAS on. A target of 4 gives isSelectROAS true and
        // targetROA 4, while 0 keeps the model's defaults.
        if (campaign.biddingStrategy.maximizeConversionValue.targetRoas > 0){
            bidModel.isSelectROAS = true
            bidModel.targetROA = campaign.biddingStrategy.maximizeConversionValue.targetRoas
        }

        return bidModel
    }

    // budget
    fun getBudgetModel(): BudgetModel {
        val budgetModel = BudgetModel()

        budgetModel.budget = campaignBudget.amount
        budgetModel.startDatetime = startTime
        budgetModel.endDatetime = endTime
        // adKey carries this ad's key so the budget can be tied back to the ad.
        budgetModel.adKey = key

        return budgetModel
    }

    fun isReject():Boolean {
        // The safe calls give null when the ad group ad or its status is missing.
        var policy =  adGroupAdModel?.approvalStatus?.approvalStatus

        // A null status does not equal DISAPPROVED, so such ads count as not rejected.
        return policy == PolicyApprovalStatusType.DISAPPROVED
    }
}
