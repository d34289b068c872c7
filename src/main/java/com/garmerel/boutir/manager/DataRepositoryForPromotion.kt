/*
 * Builds the requests and parses the responses for promotion campaigns and for filtered member
 * lists, as extension functions on DataRepository. Each public function copies
 * App.me.serverParams() into its parameters, sends one APIClient call through DataRepository's
 * call, and turns the JSON reply into CampaignModel or SSMCustomer objects before invoking its
 * completion. Campaign bodies come from one of two private builders: mergeCreateCampaign for the
 * id-less create, the email template and the email sample, and mergeCampaignParam for the create
 * that takes a campaign id. The two list calls read their next-page cursor with the same
 * "cursor"/"more"/"has_more" steps.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.DiscountOffType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import com.garmerel.boutir.activity.promotion.Models.TargetType
import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable

/**
 * Fetches one page of campaigns; the server params are written into the caller's own requestParams
 * map, so the caller sees them added and they replace any key of the same name.
 */
fun DataRepository.getCampaignArray(
    requestParams: HashMap<String, String>,
    completion: (DataRepository.ListResponse<CampaignModel>) -> Unit
) {
    for ((key, value) in App.me.serverParams()) { requestParams[key] = value }

    DataRepository.shared.call(APIClient.shared.main.getCampaignArray(requestParams)) { response, throwable ->
        val arr = response?.getAsJsonArray("campaigns")
        // A missing "campaigns" array or a null response gives an empty list, so completion always
        // gets a non-null list, even when throwable is set.
        val items = arr?.map { Gson().fromJson(it.asJsonObject, CampaignModel::class.java) } ?: emptyList()
        // Next-page cursor: "more" overrides "cursor", and "has_more" decides whether it is kept
        var cursor = ""
        if (response != null) {
            // A "cursor" value that is not a JSON primitive makes asString throw
            // UnsupportedOperationException; that is logged and the cursor stays "".
            if (response.has("cursor")) {
                try {
                    cursor = response.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            if (response.has("more")) {
                try {
                    // A "more" of "0" clears the cursor; any other string becomes the cursor, e.g.
                    // {"cursor":"a","more":"b"} yields "b".
                    cursor = if (response.get("more").asString == "0") {
                        ""
                    } else {
                        response.get("more").asString
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    // When "more" cannot be read as a string the cursor becomes "0", not "",
                    // unless "has_more" below clears it.
                    cursor = "0"
                }
            }
            if (response.has("has_more")) {
                try {
                    // An unreadable "has_more" also clears the cursor, so both outcomes of this
                    // step can only empty the cursor, never set it.
                    if (!response.get("has_more").asBoolean) { cursor = "" }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursor = ""
                }
            }
        }
        completion(DataRepository.ListResponse(items, cursor, throwable))
    }
}

fun DataRepository.deleteCampaign(campaignId: String, completion: (BTThrowable?) -> Unit) {
    // The response body is ignored; completion gets only the error, which is null on success.
    DataRepository.shared.call(APIClient.shared.main.deleteCampaign(campaignId, App.me.serverParams())) { _, throwable -> completion(throwable) }
}

/**
 * Builds the body for the createCampaign overload that takes a campaignId, as nested maps for Gson
 * to serialize.
 */
private fun DataRepository.mergeCampaignParam(campaignCreateModel: CampaignFormModel): HashMap<String, Any?> {
    // Maps a product and its optional option choice to one line item; with no option it sends the
    // item id plus "-default" and qty 1, e.g. itemId "42" gives ["42-default"] with qty 1.
    val transform: (Pair<ProductModel, ProductOptionModel?>) -> HashMap<String, Any?> = { pair ->
        val product = pair.first
        val option = pair.second
        val map = HashMap<String, Any?>()
        map["item_id"] = product.itemId
        map["item_option_ids"] = option?.selectedOptionIds ?: listOf(product.itemId + "-default")
        map["qty"] = option?.quantity ?: 1
        map
    }
    val paramMap = HashMap<String, Any?>()
    // Both datetimes are divided by 1000 here (e.g. 5000 becomes 5), while mergeCreateCampaign
    // sends startDate and endDate unchanged.
    paramMap["start_datetime"] = campaignCreateModel.startDate / 1000

    paramMap["end_datetime"] = campaignCreateModel.endDate / 1000
    paramMap["campaign_name"] = campaignCreateModel.campaignName
    // The !! throws a NullPointerException when there is no account, so this builder may only run
    // while an account is present.
    paramMap["userid"] = App.me.account?.accountId!!
    paramMap["is_promote_through_email"] = false
    paramMap["type"] = campaignCreateModel.editItemType.identifier
    // With no selectedTarget, no "selected_audiences" key is sent at all.
    campaignCreateModel.selectedTarget?.let {
        if (it.targetType == TargetType.tier) {
            // Turns one offer/requirement pair for a tier into one audience entry; a percentage
            // offer of 15 gives discount_amount 0.15, and fields of an offer type that is not
            // chosen are sent as 0.
            val targetMapper: (Pair<TierOfferRequirementModel, TierOfferRequirementModel>) -> HashMap<String, Any?> = { pair ->
                val (offer, requirement) = pair
                val tier = offer.tier
                val offerOption = offer.option
                val offerValue = offerOption?.value?: 0F
                val requirementOption = requirement.option
                val targetMap = HashMap<String, Any?>()
                targetMap["tier_id"] = tier.id
                targetMap["is_selected_tier"] = true
                targetMap["selected_gifts"] = offerOption?.productOptions?.map(transform) ?: emptyList<Any?>()
                targetMap["discount_amount"] = if (offerOption?.formOption == OfferRequirementFormOption.discountPercentage) offerValue / 100.0 else 0
                targetMap["cash_coupon"] = if (offerOption?.formOption == OfferRequirementFormOption.discountCopuon) offerValue else 0
                targetMap["min_spend_amount"] = if (requirementOption?.formOption == OfferRequirementFormOption.requirePrice) requirementOption.value else 0
                targetMap["required_products"] = requirementOption?.productOptions?.map(transform) ?: emptyList<Any?>()
                targetMap
            }
            val tierOfferModels = campaignCreateModel.tierOfferModel
            val tierRequirementModels = campaignCreateModel.tierRequirementModel
            // If either tier list is null the whole result is an empty map, dropping the name,
            // dates and type already set above, so the request body then carries only the server
            // params.
            if (tierOfferModels == null || tierRequirementModels == null) {
                return HashMap()
            } else {
                // zip pairs offers and requirements by index and drops the extra elements of the
                // longer list, e.g. 3 offers and 2 requirements give 2 audiences.
                val selectedAudiences = tierOfferModels.zip(tierRequirementModels).map(targetMapper)
                paramMap["selected_audiences"] = selectedAudiences
            }
        } else {
            val dict = HashMap<String, Any?>()
            dict["is_all_customer"] = it.targetType == TargetType.customers
            dict["is_all_member"] = it.targetType == TargetType.all
            // Tier targets are handled in the branch above, so this flag is always false here.
            dict["is_selected_tier"] = it.targetType == TargetType.tier
            // The !! throws if the target has no selectedMember list, so non-tier targets must
            // carry one, even an empty one.
            dict["selected_member_ids"] = campaignCreateModel.selectedTarget?.selectedMember!!.map { customer -> customer.id }
            // With no offer model, the keys "selected_gifts", "discount_amount" and "cash_coupon"
            // are left out of the audience instead of being sent as zero.
            campaignCreateModel.offerDiscountModel?.let { model ->

                val offerValue = model.value

                dict["selected_gifts"] = model.productOptions.map(transform)
                // A percentage is divided by 100.0 (e.g. 20 becomes 0.2), while a coupon value is
                // sent as entered.
                dict["discount_amount"] = if (model.formOption == OfferRequirementFormOption.discountPercentage) { offerValue / 100.0} else { 0 }
                dict["cash_coupon"] = if (model.formOption == OfferRequirementFormOption.discountCopuon) { offerValue } else { 0 }
            }

            campaignCreateModel.requirementModel?.let {  model ->
                dict["min_spend_amount"] = if (model.formOption == OfferRequirementFormOption.requirePrice) { model.value } else { 0 }
                dict["required_products"] = model.productOptions.map(transform)
            }

            // The non-tier path always sends exactly one audience entry.
            paramMap["selected_audiences"] = listOf(dict)
        }
    }
    return paramMap
}

/**
 * Builds the body for the id-less createCampaign and for the two email calls; later writes to the
 * same key replace earlier ones, so the order of the blocks below matters.
 */
private fun DataRepository.mergeCreateCampaign(campaignCreateModel: CampaignFormModel): HashMap<String, Any?> {
    val paramMap = HashMap<String, Any?>()
    paramMap["name"] = campaignCreateModel.campaignName
    paramMap["start_datetime"] = campaignCreateModel.startDate
    paramMap["end_datetime"] = campaignCreateModel.endDate
    campaignCreateModel.selectedTarget?.selectedMember?.let {
        paramMap["member_ids"] = it.map { customer -> customer.id }
    }
    paramMap["ms_offset"] = campaignCreateModel.msOffset

    campaignCreateModel.discountModel?.let {
        // Amounts arrive as strings; text that does not parse, or a null, becomes 0.0 instead of
        // failing.
        val otherDiscountAmount = it.otherDiscountAmount?.toDoubleOrNull() ?: 0.0
        paramMap["min_spend_amount"] = otherDiscountAmount
        // Only isExclude == true selects the single-discount type, so a null isExclude falls to
        // the double-discount type.
        paramMap["discount_type"] = if (it.isExclude == true) { DiscountOffType.singleDiscount.identifier } else { DiscountOffType.doubleDiscount.identifier }
        val discountOffer = it.discountOffer?.toDoubleOrNull() ?: 0.0
        // The percentage is sent as a fraction, e.g. "25" becomes 0.25.
        paramMap["discount_amount"] = discountOffer / 100
        paramMap["has_min_spend_amount"] = it.isOtherDiscount
    } ?: run {
        paramMap["min_spend_amount"] = 0.0
        paramMap["discount_amount"] = 0.0
        paramMap["discount_type"] = DiscountOffType.singleDiscount.identifier
        paramMap["has_min_spend_amount"] = false
    }

    if (campaignCreateModel.editItemType == CreateCampaignFormType.feeShipping) {

        // For free-shipping campaigns these values replace "has_min_spend_amount" and
        // "min_spend_amount" written by the discount block above.
        campaignCreateModel.deliveryDiscountModel?.let {
            paramMap["has_max_waive"] = it.hasMaximumDeliveryFee
            paramMap["has_min_spend_amount"] = it.hasMinimumAmount
            paramMap["min_spend_amount"] = it.minimumAmount
            paramMap["max_waive"] = it.maximumDeliveryFee
        }
        // Delivery entries are matched by their localized display name, so a name that does not
        // equal the current locale's string, or a missing entry, yields false.
        paramMap[  "isCoveredLocalDelivery"] = campaignCreateModel.selectedDeliveries.find { it.deliveryName == App.me.contextWithLocale.getString(R.string.TXT_Store_Delivery_Domestic_Mailing) }?.isSelected ?: false
        paramMap[  "isCoveredLocalPickup"] = campaignCreateModel.selectedDeliveries.find { it.deliveryName == App.me.contextWithLocale.getString(R.string.TXT_Store_Delivery_Pickup_Locker_Title) }?.isSelected ?: false
        paramMap[  "isCoveredInternationalDelivery"] = campaignCreateModel.selectedDeliveries.find { it.deliveryName == App.me.contextWithLocale.getString(R.string.TXT_Store_Delivery_International) }?.isSelected ?: false
        // Elvis binds tighter than !=, so this is true when the target is null or its type is
        // anything other than customers.
        paramMap["member_only"] = campaignCreateModel.selectedTarget?.targetType ?: null != TargetType.customers
    }

    paramMap["email_subject"] = campaignCreateModel.emailSubject ?: ""
    paramMap["email_content"] = campaignCreateModel.emailContent ?: ""

    paramMap["has_email_promotion"] = campaignCreateModel.isAutoEmail

    // A null or empty tier list leaves out "tiers_with_details" entirely; otherwise each tier
    // becomes one entry with its own type, minimum spend and fraction discount.
    campaignCreateModel.tierDiscountMode?.let {
        if (it.isNotEmpty()) {
            val list = it.map { model ->
                val dict = HashMap<String, Any?>()
                dict["tier_level_id"] = model.tier.id
                dict["index"] = model.tier.index
                dict["type"] = if (model.discount.isExclude) DiscountOffType.singleDiscount.identifier else DiscountOffType.doubleDiscount.identifier
                dict["min_spend_amount"] = model.discount.otherDiscountAmount?.toDoubleOrNull() ?: 0.0
                val discount = model.discount.discountOffer?.toDoubleOrNull() ?: 0.0
                // Both branches give 0.0 for a zero discount; any other value becomes a fraction,
                // e.g. 20.0 becomes 0.2.
                if (discount == 0.0) { dict["discount_amount"] = discount } else { dict["discount_amount"] = discount / 100 }
                dict
            }
            paramMap["tiers_with_details"] = list
        }
    }
    // "type" is written last, so it always reflects editItemType whatever the earlier blocks set.
    paramMap["type"] = campaignCreateModel.editItemType.identifier
    return paramMap
}

/**
 * Adds the server params to the caller's map, sends the whole map as one JSON string, and returns
 * the "campaign" object from the reply.
 */
fun DataRepository.modifyCampaign(campaignId: String, requestParams: MutableMap<String, in String>, completion: (DataRepository.SingleResponse<CampaignModel>) -> Unit) {
    for ((key, value) in App.me.serverParams()) { requestParams[key] = value }

    DataRepository.shared.call(APIClient.shared.main.modifyCampaign(campaignId, Gson().toJson(requestParams))) { response, throwable ->
        val campaign = response?.get("campaign")
        // A reply without "campaign", or a null reply, gives a null model alongside whatever
        // throwable the call produced.
        val model = if (campaign == null) { null } else { Gson().fromJson(campaign.asJsonObject, CampaignModel::class.java) }
        completion(DataRepository.SingleResponse(model, throwable))
    }
}

/**
 * Builds a fresh map holding only the server params, so nothing else is sent with the campaign id.
 */
fun DataRepository.getCampaignDetail(campaignId: String, completion: (DataRepository.SingleResponse<CampaignModel>) -> Unit) {
    val paramMap: HashMap<String, String> = HashMap()
    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }
    DataRepository.shared.call(APIClient.shared.main.getCampaignDetail(campaignId, paramMap)) { response, throwable ->
        val campaign = response?.get("campaign")
        val model = if (campaign == null) { null } else { Gson().fromJson(campaign.asJsonObject, CampaignModel::class.java) }
        completion(DataRepository.SingleResponse(model, throwable))
    }
}

/**
 * Creates a campaign from the form using the mergeCreateCampaign body; server params are added
 * after the merge, so they replace any form key of the same name.
 */
fun DataRepository.createCampaign(campaignCreateModel: CampaignFormModel, completion: (DataRepository.SingleResponse<CampaignModel>) -> Unit) {
    val paramMap = mergeCreateCampaign(campaignCreateModel)
    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }

    DataRepository.shared.call(APIClient.shared.main.createCampaign(Gson().toJson(paramMap))) { response, throwable ->
        val campaign = response?.get("campaign")
        val model = if (campaign == null) { null } else { Gson().fromJson(campaign.asJsonObject, CampaignModel::class.java) }
        completion(DataRepository.SingleResponse(model, throwable))
    }
}

/**
 * This overload uses mergeCampaignParam instead, and so sends the seconds-based datetimes and the
 * "selected_audiences" list; if that builder returned an empty map, only the server params are
 * sent.
 */
fun DataRepository.createCampaign(campaignId: String, campaignCreateModel: CampaignFormModel, completion: (DataRepository.SingleResponse<CampaignModel>) -> Unit) {
    val paramMap = mergeCampaignParam(campaignCreateModel)

    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }

    DataRepository.shared.call(APIClient.shared.main.createCampaign(campaignId, Gson().toJson(paramMap))) { response, throwable ->
        val campaign = response?.get("campaign")
        val model = if (campaign == null) { null } else { Gson().fromJson(campaign.asJsonObject, CampaignModel::class.java) }
        completion(DataRepository.SingleResponse(model, throwable))
    }
}

/**
 * Fetches one page of members matching a status filter, with "hits" (default 20) as the page size;
 * an empty cursor is left out, which asks for the first page.
 */
fun DataRepository.getMemberWithFilter(filterType: StatusType, tierLevelId: String, totalSpending: String?= null, cursor: String, hits: Int = 20, campaignId: String? = null, completion: (DataRepository.ListResponse<SSMCustomer>) -> Unit) {

    val paramMap: HashMap<String, String> = HashMap()
    paramMap["filter"] = filterType.identifier
    if (cursor.isNotEmpty()) { paramMap["cursor"] = cursor }
    paramMap["hits"] = hits.toString()
    campaignId?.let {
        // The campaign id is only sent when one is given.
        paramMap["campagin_id"] = it
    }
    totalSpending?.let {
        // A blank totalSpending is treated the same as null and not sent.
        if (it.isNotEmpty()) { paramMap["minimum_net_spending"] = it }
    }
    // The tier filter is left out when tierLevelId equals the "all" status identifier, so no tier
    // restriction is applied.
    if (tierLevelId != StatusType.all.identifier) { paramMap["tier_level_id"] = tierLevelId }
    // The same hits count is sent again under this key.
    paramMap["filtered_total_members"] = hits.toString()

    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }

    call(APIClient.shared.main.getMemberWithFilter(paramMap)) { response, throwable ->
        val arr = response?.getAsJsonArray("members")
        val items = arr?.map { Gson().fromJson(it.asJsonObject, SSMCustomer::class.java) } ?: emptyList()
        // Next-page cursor: "more" overrides "cursor", and "has_more" decides whether it is kept
        var cursor = ""
        if (response != null) {
            if (response.has("cursor")) {
                try {
                    cursor = response.get("cursor").asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            if (response.has("more")) {
                try {
                    cursor = if (response.get("more").asString == "0") {
                        ""
                    } else {
                        response.get("more").asString
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursor = "0"
                }
            }
            if (response.has("has_more")) {
                try {
                    if (!response.get("has_more").asBoolean) { cursor = "" }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursor = ""
                }
            }
        }

        val listResponse = DataRepository.ListResponse(items, cursor, throwable)
        listResponse.results.forEach {
            // Members the server already reports as selected are marked read-only before the list
            // reaches the caller.
            it.isReadOnly = it.isSelected
        }

        completion(listResponse)
    }
}

/**
 * Sends the same body as the id-less createCampaign and returns the string found under
 * "email_template", or null when it is absent.
 */
fun DataRepository.createEmailTemplate(campaignCreateModel: CampaignFormModel, completion: (String?, BTThrowable?) -> Unit) {
    val paramMap = mergeCreateCampaign(campaignCreateModel)
    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }
    call(APIClient.shared.main.createEmailTemplate(Gson().toJson(paramMap))) { response, throwable ->
        val pageUrl = response?.get("email_template")?.asString
        completion(pageUrl, throwable)
    }
}

/**
 * Sends the mergeCreateCampaign body and returns the reply's "message" string, or null when the
 * reply has none.
 */
fun DataRepository.onSentEmailSample(campaignCreateModel: CampaignFormModel, completion: (String?, BTThrowable?) -> Unit) {
    val paramMap = mergeCreateCampaign(campaignCreateModel)
    for ((key, value) in App.me.serverParams()) { paramMap[key] = value }
    call(APIClient.shared.main.onSentEmailSample(Gson().toJson(paramMap))) { response, throwable ->
        val message = response?.get("message")?.asString
        completion(message, throwable)
    }
}
