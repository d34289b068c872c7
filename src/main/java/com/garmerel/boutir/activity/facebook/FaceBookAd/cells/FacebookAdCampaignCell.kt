/*
 * Binds one campaign card in a list of ad campaigns. The item can be a Facebook campaign model or
 * a Google performance model, and onBindViewHolder picks the matching binder by its runtime type.
 * Both binders fill the same views in the same order: name, unread dot, start and end dates, a
 * duration line with a days-left suffix for ongoing campaigns, the first creative image, status
 * text and colour, four metrics, and a message banner with an optional icon. A timestamp of -1
 * means no date, and getDate and the duration logic check for it. handleNoDataCase hides the
 * metrics of scheduled campaigns.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.model.FacebookAdCampaignModel
import com.garmerel.boutir.utils.dateEndTime
import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.bigDecimalInt
import com.garmerel.boutir.utils.differentDay
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.getToday
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.cell_facebook_ad_compaign_card.*

class FacebookAdCampaignCell(data: Any): SimpleCell<Any>(data) {

    // Uses the item held by SimpleCell. An item of any other type leaves every view untouched.
    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        // Copying item into a local val lets the is checks smart-cast it to each model type.
        when (val item = item) {
            is FacebookAdCampaignModel -> {
                bindFBAdsData(holder, context, item)
            }
            is PerformanceAdModel -> {
                bindGoogleAdData(holder, context, item)
            }
        }
    }


    private fun bindFBAdsData(holder: SimpleViewHolder, context: Context, itemModel: FacebookAdCampaignModel) {
        holder.run {
            campaignName.text = itemModel.name
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift
            // between read and unread items.
            unreadDotIndicator.visibility = if (itemModel.unread) View.VISIBLE else View.INVISIBLE
            // getDate shows " - " for a -1 timestamp, so a campaign without an end date shows a
            // dash instead of a formatted date.
            campaignStartDate.text = getDate(itemModel.startTime)
            campaignEndDate.text = getDate(itemModel.endTime)

            // Stays " - " when there is no end date (-1). Otherwise the day count between start
            // and end is passed to the duration template under the key "total".
            var durationText = " - "
            if (itemModel.endTime != -1L) {
                durationText = context.getString(R.string.TXT_Facebook_Ad_Performance_Duration).inject(
                    hashMapOf("total" to itemModel.endTime.differentDay(itemModel.startTime).bigDecimalInt.toString()))
            }

            // Days between the end time and the start of today, truncated to Int. A negative
            // value, for example -2 for a campaign that has ended, gives empty days-left text. A
            // value of 0 still shows the days-left text with 0.
            val daysLeft = itemModel.endTime.differentDay(getToday().dateZeroTime).toInt()
            val daysLeftInfo: String = if (daysLeft < 0) {
                ""
            } else{
                context.getString(R.string.TXT_Facebook_Ad_Performance_Days_Left).inject(
                    hashMapOf("daysLeft" to daysLeft.toString())
                )
            }
            // Only ongoing campaigns get the days-left text, joined straight after the duration
            // with no separator added here.
            campaignDurationText.text = if (itemModel.adTimeType == ViewCampaignType.ongoing) "$durationText$daysLeftInfo" else durationText

            // Loads only the first creative item's image. A null at any step of the chain skips
            // the load.
            itemModel.creative?.items?.getOrNull(0)?.imageUrl?.let { url ->
                ImageUtils.load(url, productImage, ImageUtils.ImageType.raw)
            }

            displayStatus.text = itemModel.displayedStatus?.text
            // The same status colour string tints the text and the status dot. The as? cast skips
            // the dot tint when its background is not a GradientDrawable.
            displayStatus.setTextColor(Color.parseColor(itemModel.displayedStatus?.color.toString()))
            (statusDotImage.background as? GradientDrawable)?.setColor(Color.parseColor(itemModel.displayedStatus?.color.toString()))

            // For scheduled campaigns each metric shows "-" whatever its value. Other campaign
            // types show the metric's toString() text.
            impressionValue.text = handleNoDataCase(itemModel.ad?.insight?.impressions.toString(), itemModel.adTimeType)
            purchaseValue.text = handleNoDataCase(itemModel.ad?.insight?.conversions.toString(), itemModel.adTimeType)
            purchaseAmountValue.text = handleNoDataCase(itemModel.ad?.insight?.conversionValues.toString(), itemModel.adTimeType)
            roasValue.text = handleNoDataCase(itemModel.ad?.insight?.roas.toString(), itemModel.adTimeType)

            messageContainer.setBackgroundColor(Color.parseColor(itemModel.message?.backgroundColor.toString()))
            messageText.text = itemModel.message?.text
            messageText.setTextColor(Color.parseColor(itemModel.message?.color.toString()))

            // A missing or empty iconUrl hides the icon with GONE, so the message text takes its
            // space.
            var itemIconImage = itemModel.message?.iconUrl ?: ""
            if (itemIconImage.isNotEmpty()) {
                messageIcon.visibility = View.VISIBLE
                ImageUtils.load(itemIconImage, messageIcon, ImageUtils.ImageType.raw, true)
            } else {
                messageIcon.visibility = View.GONE
            }
        }
    }

    // Mirrors bindFBAdsData for a PerformanceAdModel. The name comes from adName, the image from
    // googleAdItemModels and the metrics from metrics.
    private fun bindGoogleAdData(holder: SimpleViewHolder, context: Context, itemModel: PerformanceAdModel) {
        holder.run {
            campaignName.text = itemModel.adName
            unreadDotIndicator.visibility = if (itemModel.unread) View.VISIBLE else View.INVISIBLE
            campaignStartDate.text = getDate(itemModel.startTime)
            campaignEndDate.text = getDate(itemModel.endTime)

            // Unlike the Facebook path, a missing end time still gives a total. It counts days
            // from the end of the start date to the end of today, so the campaign's running length
            // is shown.
            var durationText: String
            if (itemModel.endTime != -1L) {
                durationText = context.getString(R.string.TXT_Facebook_Ad_Performance_Duration).inject(
                    hashMapOf("total" to itemModel.endTime.differentDay(itemModel.startTime).bigDecimalInt.toString()))
            }else {
                // No end time: count from the start date up to today
                durationText = context.getString(R.string.TXT_Facebook_Ad_Performance_Duration).inject(
                    mapOf("total" to getToday().dateEndTime.differentDay(itemModel.startTime.toDate.dateEndTime).bigDecimalInt.toString()))
            }

            // Same rule as the Facebook path: a negative day count drops the days-left text.
            val daysLeft = itemModel.endTime.differentDay(getToday().dateZeroTime).toInt()
            val daysLeftInfo: String = if (daysLeft < 0) {
                ""
            } else{
                context.getString(R.string.TXT_Facebook_Ad_Performance_Days_Left).inject(
                    hashMapOf("daysLeft" to daysLeft.toString())
                )
            }
            campaignDurationText.text = if (itemModel.adTimeType == ViewCampaignType.ongoing) "$durationText$daysLeftInfo" else durationText

            itemModel.googleAdItemModels?.items?.getOrNull(0)?.imageUrl?.let { url ->
                ImageUtils.load(url, productImage, ImageUtils.ImageType.raw)
            }

            displayStatus.text = itemModel.displayedStatus?.text
            displayStatus.setTextColor(Color.parseColor(itemModel.displayedStatus?.color.toString()))
            (statusDotImage.background as? GradientDrawable)?.setColor(Color.parseColor(itemModel.displayedStatus?.color.toString()))

            // metrics is read without a safe call, unlike the Facebook insight chain.
            impressionValue.text = handleNoDataCase(itemModel.metrics.impressions.toString(), itemModel.adTimeType)
            purchaseValue.text = handleNoDataCase(itemModel.metrics.conversions.toString(), itemModel.adTimeType)
            purchaseAmountValue.text = handleNoDataCase(itemModel.metrics.conversionsValue.toString(), itemModel.adTimeType)
            roasValue.text = handleNoDataCase(itemModel.metrics.roas.toString(), itemModel.adTimeType)

            messageContainer.setBackgroundColor(Color.parseColor(itemModel.message?.backgroundColor.toString()))
            messageText.text = itemModel.message?.text
            messageText.setTextColor(Color.parseColor(itemModel.message?.color.toString()))

            var itemIconImage = itemModel.message?.iconUrl ?: ""
            if (itemIconImage.isNotEmpty()) {
                messageIcon.visibility = View.VISIBLE
                ImageUtils.load(itemIconImage, messageIcon, ImageUtils.ImageType.raw, true)
            } else {
                messageIcon.visibility = View.GONE
            }
        }
    }

    // -1 is the no-date marker. Any other value is formatted by toFormatString.
    private fun getDate(timestamp: Long): String {
        return if (timestamp == -1L) " - " else timestamp.toFormatString
    }

    // Only scheduled campaigns are masked, with a bare "-". This differs from the spaced " - "
    // that getDate uses.
    private fun handleNoDataCase(originalText: String, adTimeType: ViewCampaignType): String {
        return if (adTimeType == ViewCampaignType.scheduled) "-" else originalText
    }

    // Both campaign kinds share this one card layout, so the two binders must set the same views.
    override fun getLayoutRes(): Int {
        return R.layout.cell_facebook_ad_compaign_card
    }
}
