/*
 * Binds a customer header row. It loads the profile thumbnail, picks the name to show, flags
 * customers who are not subscribed and, when the account has tiers activated on a plus plan, shows
 * the customer's tier, the amount left to reach the next tier and a progress bar. The Boolean half
 * of the item decides whether the change-tier button is visible. Clicks on that button call
 * didChangeTirCallBack, which the owner sets on the cell.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.cell_people_member_details_header.view.*

class PeopleMemberDetailsHeaderCell(data: Pair<Boolean, SSMCustomer>)
    : SimpleCell<Pair<Boolean, SSMCustomer>>(data) {

    // These spending figures are fields, not locals. A bind that skips their assignments, such as
    // one with no nextTier, reuses the values from an earlier bind of this cell.
    private var nextSpending = 0.00
    private var amountToNextTier = 0.00
    private var currentSpending = 0.00

    var didChangeTirCallBack: (() -> Unit)? = null

    override fun getLayoutRes() = R.layout.cell_people_member_details_header

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // Profile Url.
        val profileUrl = item.second.profileUrl

        // Image View.
        ImageUtils.load(
            url = profileUrl,
            imageView = holder.containerView.imageView,
            type = ImageUtils.ImageType.thumbnail
        )

        // Enterprise users see the customer's name whenever it is non-null and non-empty. Other
        // users see it only when isShopPlanUp() is true and the customer has a non-empty id. In
        // every other case the non-member placeholder stays.
        if (App.me.isEnterpriseUser()) {
            holder.containerView.nameTextView.setText(context.getString(R.string.TXT_SSM_People_Non_Member))
            item.second.name?.let {
                holder.containerView.nameTextView.setText(it.ifEmpty { context.getString(R.string.TXT_SSM_People_Non_Member) })
            }
        } else {
            if (isShopPlanUp() && item.second.id.isNotEmpty()) {
                holder.containerView.nameTextView.setText(context.getString(R.string.TXT_SSM_People_Non_Member))
                item.second.name?.let {
                    holder.containerView.nameTextView.setText(it.ifEmpty { context.getString(R.string.TXT_SSM_People_Non_Member) })
                }
            } else {
                holder.containerView.nameTextView.setText(context.getString(R.string.TXT_SSM_People_Non_Member))
            }
        }

        // Unsubscribed.
        holder.containerView.unsubscribedTextView.isVisible = !item.second.subscribed

        // Tier.
        holder.containerView.tierLevelLayout.isVisible = false
        // Both views are hidden first, so a recycled view does not keep tier views from an earlier
        // bind when the checks below fail.
        holder.containerView.tierInfoContainerView.isVisible = false

        val account = App.me.account
        val subscription = App.me.currentSubscription
        // Tier data is shown only when the account has tiers activated and the current
        // subscription is a plus plan.
        if (account?.isActivatedTier == true && subscription != null && subscription.isPlusPlan() ) {
            
            holder.containerView.tierLevelLayout.isVisible = true

            item.second.tier?.let {
                currentSpending = it.totalSpending.toDouble()

                holder.containerView.tierInfoLayout.apply {
                    // Tier icon.
                    findViewById<AppCompatImageView>(R.id.tierIcon).isVisible = false

                    holder.containerView.startTierName.text = it.tierName

                    // The icon is hidden just above and made visible again only when the tier has
                    // a displayIcon URL.
                    it.displayIcon?.let {
                        val iconView = findViewById<AppCompatImageView>(R.id.tierIcon).apply {
                            isVisible = true
                        }

                        ImageUtils.loadSVG(
                            url = it,
                            imageView = iconView,
                            isHiddenWhenFailed = true
                        )
                    }

                    // Tier name.
                    findViewById<ThemeTextView>(R.id.tierNameView).text = it.tierName
                }

                // Single-purchase tiers get no progress section; only other condition types show
                // spending progress.
                if (it.conditionType != ConditionType.singlePurchase) {
                    holder.containerView.tierInfoContainerView.isVisible = true

                    // These views are reset before the nextTier block, so when there is no next
                    // tier they stay blank and hidden.
                    holder.containerView.nextTierName.text = ""
                    holder.containerView.currentSpending.isVisible = false
                    holder.containerView.currentSpendingDesc.isVisible = false

                    item.second.nextTier?.let { nextTier ->

                        nextSpending = nextTier.totalSpending.toDouble()
                        amountToNextTier = nextTier.amountToNextTier?.toDouble() ?: 0.0

                        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                        val amountToNextTierPretty = nextTier.amountToNextTier ?: "0.0"

                        holder.containerView.currentSpending.text = "$currency${amountToNextTierPretty.getFormattedPrice()}"
                        holder.containerView.currentSpendingDesc.text = context.getString(R.string.TXT_SSM_Member_Info_More_To_Reach_Title).inject(
                            hashMapOf("tierName" to nextTier.tierName)
                        )
                        holder.containerView.currentSpending.isVisible = true
                        holder.containerView.currentSpendingDesc.isVisible = true

                        // The next tier's name is shown only when its id differs from the current
                        // tier's id.
                        if (it.id != nextTier.id) {
                            holder.containerView.nextTierName.text = nextTier.tierName
                        }
                    }

                    // Progress bar.
                    var percentage = 100.0
                    // percentage = (nextSpending − currentSpending − amountToNextTier) /
                    // nextSpending × 100, and it is 0 when that difference is not positive. For
                    // example, 1000, 300 and 500 give 20. When nextSpending is 0, the bar stays at
                    // 100.
                    if (nextSpending > 0.0) {
                        val currentSpendingToNextSpending = nextSpending - currentSpending - amountToNextTier
                        percentage = if (currentSpendingToNextSpending <= 0)  0.0
                        else currentSpendingToNextSpending / nextSpending * 100
                    }
                    // toInt() truncates, so 19.9 becomes 19.
                    holder.containerView.tierProgressBar.progress = percentage.toInt()
                }
            }

        } else {
            // Tier info view, Don't need display.
            holder.containerView.tierInfoContainerView.isVisible = false
        }

        // The button's visibility is set only while tierInfoLayout is visible; item.first decides
        // it.
        if (holder.containerView.tierInfoLayout.isVisible) {
            holder.containerView.tierInfoLayout.apply {

                // Upgrade tier button.
                findViewById<ThemeButton>(R.id.changeTierButton).apply {
                    isVisible = item.first
                }
            }
        }

        // The listener is attached on every bind and replaces the previous one. The callback is
        // read at click time, so it can be set after binding.
        holder.containerView.tierInfoLayout.findViewById<ThemeButton>(R.id.changeTierButton).setOnClickListener {
            didChangeTirCallBack?.invoke()
        }
    }
}
