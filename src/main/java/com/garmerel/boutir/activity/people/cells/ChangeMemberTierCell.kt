/*
 * List cell for one row of a tier change. The item pairs a customer with the tier they would move
 * to. Binding shows the customer's photo and name, their current tier if any, and the target tier.
 * It then shows an upgrade or downgrade label by comparing the two tiers' indexes.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ImageUtils
import kotlin.Pair
import kotlinx.android.synthetic.main.cell_change_member_tier.view.*

class ChangeMemberTierCell(data: Pair<SSMCustomer, TierModel>) : SimpleCell<Pair<SSMCustomer, TierModel>>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_change_member_tier
    }

    // Bound views may be reused from an earlier item, so every optional view is hidden first and
    // shown again only when this item's data calls for it.
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val model = item.first
        val currentTier = model.tier
        val nextState = item.second

        val image = model.profileUrl

        holder.containerView.run {
            ImageUtils.load(image, imageView, ImageUtils.ImageType.thumbnail)
            nameTextView.text = model.name

            // reset
            currentTierIconView.visibility = View.GONE
            currentTierNameView.visibility = View.GONE
            nextTierIconView.visibility = View.GONE

            // set
            if (null != currentTier) {
                currentTierNameView.visibility = View.VISIBLE
                currentTierNameView.text = currentTier.tierName

                val icon = currentTier.displayIcon
                if (!icon.isNullOrEmpty()) {
                    currentTierIconView.visibility = View.VISIBLE
                    ImageUtils.loadSVG(icon, currentTierIconView, true)
                }
            }

            nextTierNameView.text = nextState.tierName
            val icon = nextState.displayIcon
            if (!icon.isNullOrEmpty()) {
                nextTierIconView.visibility = View.VISIBLE
                ImageUtils.loadSVG(icon, nextTierIconView, true)
            }

            // set upgrade lable
            val currentTierIndex = currentTier?.index ?: 0
            if (currentTierIndex < nextState.index) {
                changeTierStatusImageView.setImageResource(R.drawable.icon_up_tier)
                changeTierStatusView.text = context.getString(R.string.TXT_SUBSCRIPTION_Upgrade)
                changeTierStatusView.setTextColor(ContextCompat.getColor(context, R.color.holo_green_light))
                changeTierStatusView.visibility = View.VISIBLE
                changeTierStatusImageView.visibility = View.VISIBLE
            } else if (currentTierIndex == -1 || currentTierIndex == 0) {
                changeTierStatusView.visibility = View.GONE
                changeTierStatusImageView.visibility = View.GONE
            } else {
                changeTierStatusImageView.setImageResource(R.drawable.icon_down_tier)
                changeTierStatusView.text = context.getString(R.string.TXT_SSM_Member_Change_Tier_Downgrade)
                changeTierStatusView.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light))
                changeTierStatusView.visibility = View.VISIBLE
                changeTierStatusImageView.visibility = View.VISIBLE
            }
        }
    }
}
