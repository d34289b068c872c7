/*
 * Renders one store-statistics card in a list row, picking the card from the runtime type of the
 * bound item. Each bind first hides all six card views and then calls one builder, which unhides
 * its card, fills its text fields and wires its buttons. Buttons do no work of their own. They
 * forward taps to `infoCallback` or `viewCallback`, which the owner sets and which may be null.
 * Sales and Visitors builders also read the current account from `App.me` at bind time, for
 * currency or logo choice.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.FacebookAds
import com.garmerel.boutir.activity.store.models.GoogleAds
import com.garmerel.boutir.activity.store.models.Members
import com.garmerel.boutir.activity.store.models.Sales
import com.garmerel.boutir.activity.store.models.SocilVistisType
import com.garmerel.boutir.activity.store.models.Sources
import com.garmerel.boutir.activity.store.models.StatisticsModelType
import com.garmerel.boutir.activity.store.models.Visitors
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.hidden

import kotlinx.android.synthetic.main.cell_store_statistical_data.*

class HomeStatisticalDataCell(data: Any) : SimpleCell<Any>(data) {
    // Info buttons call this with the card's `dataType`. The second argument is null except for
    // the "direct" and "others" source rows, which pass that row's `socilVistisType`. While this
    // is null, info taps do nothing.
    var infoCallback: ((StatisticsModelType, SocilVistisType?) -> Unit)? = null
    // Every card's view button calls this with its `dataType` and the bound model object itself.
    var viewCallback: ((StatisticsModelType, Any) -> Unit)? = null

    // This one layout holds all six cards, and each bind shows at most one of them.
    override fun getLayoutRes(): Int {
        return R.layout.cell_store_statistical_data
    }

    // Hiding every card first matters because holders are recycled. A holder that last showed
    // Sales and is now bound to Members would otherwise show both cards. An item matching none of
    // the six types leaves the row with every card hidden.
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        holder.salesCardView.hidden = true
        holder.storeFBAdCardView.hidden = true
        holder.storeGoogleAdCardView.hidden = true
        holder.storeMembersCardView.hidden = true
        holder.storeVisitorCardView.hidden = true
        holder.storeSourcesBaseView.hidden = true

        if (item is Sales) {
            createSalesView(holder, position, context, item as Sales)
        } else if (item is Members) {
            createMembersView(holder, position, context, item as Members)
        } else if (item is Visitors) {
            createVisitorsView(holder, position, context, item as Visitors)
        } else if (item is Sources) {
            createSourcesView(holder, position, context, item as Sources)
        } else if (item is FacebookAds) {
            createFacebookAdsView(holder, position, context, item as FacebookAds)
        } else if (item is GoogleAds) {
            createGoogleAdsView(holder, position, context, item as GoogleAds)
        }

    }

    private fun createSalesView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: Sales) {

        holder.salesCardView.hidden = false

        // The currency falls back to HKD's `currencyName` when there is no account or its currency
        // is null. The text is that name, two spaces, then the formatted total.
        val currentShop = App.me.account
        val currency = currentShop?.currency ?: CurrencyType.HKD.currencyName
        holder.salesCardView.storeTotalSalesView.text =
            "$currency  ${getFormattedPrice(itemModel.totalSales)}"
        holder.salesCardView.storePendingCartsView.text = "${itemModel.pendingCarts}"

        // Sales has no sub-type, so the info tap passes null as the second argument.
        holder.salesCardView.infoButton.setOnClickListener {
            infoCallback?.invoke(itemModel.dataType, null)
        }

        holder.salesCardView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

    // Members wires only the view button. Its info button, if the layout has one, gets no listener
    // here.
    private fun createMembersView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: Members) {

        holder.storeMembersCardView.hidden = false

        holder.storeMembersCardView.titleCountTextView.text = "${itemModel.totalMembers}"
        holder.storeMembersCardView.countTextView.text = "${itemModel.newMembers}"

        holder.storeMembersCardView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

    private fun createVisitorsView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: Visitors) {

        holder.storeVisitorCardView.hidden = false

        holder.storeVisitorCardView.totalCountView.text = "${itemModel.totalVisitors}"
        // Accounts in the "mabelle" group get their own placeholder logo
        val mabelle: List<String>? = App.me.account?.groups?.filter { it == "mabelle" }
        // The filter result is null when the account or its groups are null. `== true` treats that
        // null as "not in the group", so the default logo is used.
        val topProviderLogo =
            if (mabelle?.isNotEmpty() == true) R.drawable.logo_mabelle_default else R.drawable.logo_boutir_white
        // The placeholder is set on every bind before any load. A recycled holder then never keeps
        // the previous product's photo when `topProduct` or its URL is null.
        holder.storeVisitorCardView.topProductImageView.setImageResource(topProviderLogo)
        val photoUrl = itemModel.topProduct?.itemPhotoUrl
        if (photoUrl != null) ImageUtils.load(
            photoUrl,
            holder.storeVisitorCardView.topProductImageView,
            ImageUtils.ImageType.thumbnail
        )
        // With no top product the view count shows "0".
        holder.storeVisitorCardView.topProductViewsTextView.text =
            "${itemModel.topProduct?.totalViews ?: 0}"

        holder.storeVisitorCardView.infoButton.setOnClickListener {
            infoCallback?.invoke(itemModel.dataType, null)
        }

        holder.storeVisitorCardView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

    private fun createSourcesView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: Sources) {

        holder.storeSourcesBaseView.hidden = false

        // This runs before the loop, and the loop only ever unhides rows. A source whose key is
        // missing from the list stays as this call leaves it.
        holder.storeSourcesBaseView.isHiddenAllContainerView()
        // Keys must match exactly. Unknown keys are skipped, and a null list fills no rows. If a
        // key appears twice, the later entry overwrites the text and, for "direct" and "others",
        // the listener.
        itemModel.list?.forEach { item ->
            if (item.key == "facebook") {
                holder.storeSourcesBaseView.facebookContainerView.hidden = false
                holder.storeSourcesBaseView.facebookSourceTextView.text = item.percentage
            }

            if (item.key == "google") {
                holder.storeSourcesBaseView.googleContainerView.hidden = false
                holder.storeSourcesBaseView.googleSourceTextView.text = item.percentage
            }

            if (item.key == "instagram") {
                holder.storeSourcesBaseView.igContainerView.hidden = false
                holder.storeSourcesBaseView.igSourceTextView.text = item.percentage
            }

            if (item.key == "direct") {
                holder.storeSourcesBaseView.directContainerView.hidden = false
                holder.storeSourcesBaseView.directSourceTextView.text = item.percentage
                // Only the "direct" and "others" rows have info buttons. Each logs an analytics
                // event before forwarding that row's `socilVistisType`.
                holder.storeSourcesBaseView.directInfoButton.setOnClickListener {
                    App.me.trackingEventGA("SSM", "Home_tap_hint_direct")
                    infoCallback?.invoke(itemModel.dataType, item.socilVistisType)
                }
            }

            if (item.key == "others") {
                holder.storeSourcesBaseView.otherContainerView.hidden = false
                holder.storeSourcesBaseView.otherSourceTextView.text = item.percentage
                holder.storeSourcesBaseView.otherInfoButton.setOnClickListener {
                    App.me.trackingEventGA("SSM", "Home_tap_hint_others")
                    infoCallback?.invoke(itemModel.dataType, item.socilVistisType)
                }
            }
        }

        holder.storeSourcesBaseView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

    private fun createFacebookAdsView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: FacebookAds) {

        holder.storeFBAdCardView.hidden = false

        // The ROI string is shown as given. The ongoing-ad count is an integer converted with
        // `toString`.
        holder.storeFBAdCardView.storeAdRoiView.text = itemModel.overallRoi
        holder.storeFBAdCardView.adRunningCountView.text = itemModel.numOngoingAds.toString()

        holder.storeFBAdCardView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

    private fun createGoogleAdsView(holder: SimpleViewHolder, position: Int, context: Context, itemModel: GoogleAds) {

        holder.storeGoogleAdCardView.hidden = false

        // Unlike the Facebook card, this card calls `setUpGoogleAdCard` on each bind before
        // filling the same-named ROI and ad-count fields.
        holder.storeGoogleAdCardView.setUpGoogleAdCard()

        holder.storeGoogleAdCardView.storeAdRoiView.text = itemModel.overallRoi
        holder.storeGoogleAdCardView.adRunningCountView.text = itemModel.numOngoingAds.toString()

        holder.storeGoogleAdCardView.viewButton.setOnClickListener {
            viewCallback?.invoke(itemModel.dataType, itemModel)
        }

    }

}
