/*
 * Binds a campaign summary row: name, audience, type, date range, a currency-labelled direct
 * purchase title, the total amount, and a list of discount rows built at bind time. The offer rows
 * come from one of three sources, checked in order: tier info if present, then per-offer entries
 * for free-gift or product-discount campaigns, else the campaign's detail description. Each source
 * becomes parallel icon, name and message lists, which onCreateDiscountDetailView walks to inflate
 * one row per message. Taps on the detail button go to the caller-set callBack.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.injects

import kotlinx.android.synthetic.main.cell_campaign_item.view.*
import kotlinx.android.synthetic.main.widget_campaign_discount_item.view.*

class CampaignCartCell(data: CampaignModel) : SimpleCell<CampaignModel>(data) {

    // Set by the owner of the cell; while it is null, taps on the detail button do nothing.
    var callBack: (() -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_item
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {

        holder.containerView.campaignName.text = item.campaignName

        holder.containerView.audienceDescLabel.text = item.audienceDesc

        holder.containerView.typeDescLabel.text = item.typeDesc

        holder.containerView.dateTimeLabel.text = "${item.getFormatterStartDate()} - ${item.getFormatterEndDate()}"

        // Falls back to HKD's currency name when there is no account or no currency on it.
        val currencyName = App.me.account?.currency
            ?: CurrencyType.HKD.currencyName

        val params = hashMapOf<String, String>()
        params["currency"] = currencyName

        holder.containerView.purchaseTitleLabel.text = injects(
            context.getString(R.string.TXT_Promotion_Campaign_Cart_DirectPurchase),
            params
        )

        holder.containerView.totalOrderAmountLabel.text = item
            .totalOrderAmount
            .getFormattedPrice()


        holder.containerView.viewDetailButton.setOnClickListener {
            callBack?.invoke()
        }

        /**
         * Create dynamic offer detail
         */
        holder.containerView.discountOfferView.apply {
            // The offer view serves here as a static header, so its arrow and hint are hidden and
            // a title is shown.
            arrowImageView.visibility = View.GONE
            hintTextView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.text = context.getString(R.string.TXT_Promotion_Campaign_Confirm_Offer_Detail)
        }

        // Tier info takes precedence over offerModel even for free-gift or product-discount
        // campaigns. The three mapped lists have one entry per tier, in the same order.
        if (item.tierInfoModel != null) {
            val tierIconArray = item.tierInfoModel?.map {
                return@map it.displayIcon
            }
            val tierNameArray = item.tierInfoModel?.map {
                return@map it.displayName
            }
            val discountMessageArray = item.tierInfoModel?.map {
                return@map it.description
            }
            onCreateDiscountDetailView(holder, context, tierIconArray!!, tierNameArray!!, discountMessageArray!!)
        } else if ((item.type == CreateCampaignFormType.freeGift.identifier ||
            item.type == CreateCampaignFormType.productDiscount.identifier) && item.offerModel != null) {
            val offerModel = item.offerModel!!
            // A single offer is shown as its description alone, with no tier heading.
            if (offerModel.size == 1) {
                onCreateDiscountDetailView(holder,
                    context,
                    discountMessageArray = listOf(offerModel[0].description))
            } else {
                val tierIconArray = offerModel.map {
                    return@map it.tierIcon
                }
                val tierNameArray = offerModel.map {
                    // A missing tier name becomes an empty string; if the icon is also missing,
                    // that row hides its tier block.
                    return@map it.tierName ?: ""
                }
                val discountMessageArray = offerModel.map {
                    return@map it.description
                }
                onCreateDiscountDetailView(holder,
                    context,
                    tierIconArray,
                    tierNameArray,
                    discountMessageArray)
            }
        } else {
            // Campaigns of other types, or those without offers, show their detail description as
            // one row.
            onCreateDiscountDetailView(holder,
                context,
                discountMessageArray = listOf(item.detailDesc))
        }
    }

    // The number of rows equals discountMessageArray's size. The icon and name lists default to
    // empty and may be shorter than the messages.
    private fun onCreateDiscountDetailView(holder: SimpleViewHolder,
                                           context: Context,
                                           tierIconArray: List<String?> = listOf(),
                                           tierNameArray: List<String> = listOf(),
                                           discountMessageArray: List<String>) {
        // Cleared first because holders are reused; otherwise rows from a previously bound
        // campaign would remain alongside the new ones.
        holder.containerView.discountOfferView.discountItemLayout.removeAllViews()

        discountMessageArray.forEachIndexed { index, item ->

            val discountItemView = LayoutInflater.from(context)
                .inflate(R.layout.widget_campaign_discount_item,
                    holder.containerView.discountOfferView.discountItemLayout,
                    false)

            // The index check (equivalent to index < size) yields "" past the end, e.g. two
            // messages with one icon give the second row an empty icon. A null icon also becomes
            // "".
            val tierIcon = if (tierIconArray.isNotEmpty() && index <= (tierIconArray.size-1)) {
                tierIconArray[index] ?: ""
            } else ""

            val tierName = if (tierNameArray.isNotEmpty() && index <= (tierNameArray.size-1)) {
                tierNameArray[index]
            } else ""

            // Rows with neither icon nor name drop the whole tier block, leaving only the
            // description.
            if (tierIcon.isEmpty() && tierName.isEmpty()) {
                discountItemView.tierInfoContainerView.visibility = View.GONE
            } else {

                discountItemView.tierInfoView.tierIcon.visibility = View.GONE

                discountItemView.tierInfoView.changeTierButton.visibility = View.GONE

                if (tierIcon.isNotEmpty()) {
                    ImageUtils.loadImage(tierIcon, discountItemView.tierInfoView.tierIcon);
                }
                discountItemView.tierInfoView.tierNameView.text = tierName
            }

            discountItemView.discountDescView.text = item

            // The row was inflated without attaching to its parent, so it is added to the layout
            // here.
            holder.containerView.discountOfferView.discountItemLayout.addView(discountItemView)
        }
    }
}
