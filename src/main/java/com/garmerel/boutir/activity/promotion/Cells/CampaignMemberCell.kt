/*
 * Binds one SSMCustomer into a member row of a list: photo, name, net spending, selected and sent
 * states, and an optional tier badge. Each bind first hides the check mark, sent label and tier
 * block, then shows what the item needs, so a recycled view keeps none of them from a prior item.
 * Taps go through callBack with the row position, and the owner handles any change in selection.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.getFormattedPrice

import kotlinx.android.synthetic.main.cell_campaign_member_cart.*
import kotlinx.android.synthetic.main.cell_campaign_member_cart.view.*

class CampaignMemberCell(data: SSMCustomer) : SimpleCell<SSMCustomer>(data) {
    // Set by the owner; it receives the adapter position and the bound customer when the row is
    // tapped. If it is null, taps do nothing.
    var callBack: ((Int, SSMCustomer) -> Unit) ? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.apply {
            ImageUtils.load(item.profileUrl, containerView.imageView, ImageUtils.ImageType.thumbnail)
            containerView.nameTextView.text = item.name
            // Net spending is shown only when a last purchase date exists; otherwise the title is
            // followed by dashes, whatever netSpending holds.
            if (item.lastPurchaseDate != null) {
                containerView.spendingTextView.text =  context.getString(R.string.TXT_SSM_Member_Info_NetSpending_Title) + ": " + item.netSpending.getFormattedPrice()
            } else {
                containerView.spendingTextView.text =  context.getString(R.string.TXT_SSM_Member_Info_NetSpending_Title) + ": --"
            }
            if (item.isSelected) {
                rootView.setBackgroundResource(R.color.COLOR_Bg)
            } else {
                rootView.setBackgroundResource(R.color.COLOR_White)
            }
            containerView.selectedImageView.visibility = View.GONE
            containerView.sentTextView.visibility = View.GONE
            // Read-only replaces the background chosen above and shows the sent label instead of
            // the check mark, so a row that is both read-only and selected shows no check.
            if (item.isReadOnly) {
                rootView.setBackgroundResource(R.color.COLOR_Main_Grey_F8)
                containerView.sentTextView.visibility = View.VISIBLE
            } else {
                if (item.isSelected) {
                    containerView.selectedImageView.visibility = View.VISIBLE
                }
            }

            rootView.setOnClickListener {
                callBack?.invoke(position, item)
            }
            containerView.tierContainerView.visibility = View.GONE
            val account = App.me.account
            // The tier block shows only when the account has tiers activated and the subscription
            // is a Plus plan, and its change-tier button is always hidden; the icon appears only
            // if the tier has a displayIcon.
            if (account != null && account.isActivatedTier) {
                val currentSubscription = App.me.currentSubscription
                if (currentSubscription != null && currentSubscription.isPlusPlan()) {
                    containerView.tierContainerView.visibility = View.VISIBLE
                    containerView.tierContainerView.changeTierButton.visibility = View.GONE
                    item.tier?.let {
                        containerView.tierContainerView.visibility = View.VISIBLE
                        containerView.tierContainerView.tierIcon.visibility = View.GONE
                        it.displayIcon?.let {
                            containerView.tierContainerView.tierIcon.visibility = View.VISIBLE
                            ImageUtils.loadSVG(it, containerView.tierContainerView.tierIcon, true)
                        }

                        containerView.tierContainerView.tierNameView.text = it.tierName
                    }
                }
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_member_cart
    }
}
