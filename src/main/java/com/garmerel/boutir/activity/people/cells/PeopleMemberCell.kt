/*
 * Binds one customer row in a list: it loads the profile thumbnail, sets the name, the net
 * spending line and the visibility of the visit time, and fills the tier area. The tier area also
 * depends on app-wide state read from App.me, so the same customer can render differently as the
 * current subscription or account changes.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.cell_people_member.*

class PeopleMemberCell(data: SSMCustomer) : SimpleCell<SSMCustomer>(data) {

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        val profileUrl = item.profileUrl
        holder.imageView.let {
            ImageUtils.load(profileUrl, it, ImageUtils.ImageType.thumbnail)
        }
        // The placeholder is set first so that a null name, and not only an empty one, still shows
        // " - ".
        holder.nameTextView.text = " - "
        item.name?.let {
            holder.nameTextView.text = it.ifEmpty { " - " }
        }

        // Net spending is shown only when a last purchase date exists; with no purchase the line
        // ends in "--" even if netSpending holds a value.
        when (item.lastPurchaseDate) {
            null -> {
                holder.purchaseTimeTextView.text = "${context.getString((R.string.TXT_SSM_Member_Info_NetSpending_Title))}: --"
            }
            else -> {
                holder.purchaseTimeTextView.text = "${context.getString((R.string.TXT_SSM_Member_Info_NetSpending_Title))}: ${item.netSpending}"
            }
        }

        // Only visibility is set here; the text of visitTimeTextView is not touched by this bind.
        when (item.lastVisitDate) {
            null -> {
                holder.visitTimeTextView.visibility = View.GONE
            }
            else -> {
                holder.visitTimeTextView.visibility = View.VISIBLE
            }
        }
        val subscription = App.me.currentSubscription
        val account = App.me.account
        // The tier area needs all four conditions: a subscription, a Plus plan, an account and an
        // activated tier.
        if (subscription == null || !subscription.isPlusPlan() || account == null || !account.isActivatedTier) {
            holder.tierLayout.visibility = View.GONE
        } else {
            // The icon and the change button are hidden on every bind, so an icon shown for an
            // earlier row in a reused view does not carry over.
            holder.tierLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
            holder.tierLayout.findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
            item.tier?.let {
                holder.tierLayout.visibility = View.VISIBLE
                val src = it.displayIcon
                // The icon appears only when the tier has a displayIcon; the tier name is set
                // either way.
                if (src != null) {
                    holder.tierLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.VISIBLE
                    ImageUtils.loadSVG(src, holder.tierLayout.findViewById<AppCompatImageView>(R.id.tierIcon), true)
                }
                holder.tierLayout.findViewById<ThemeTextView>(R.id.tierNameView).text = it.tierName
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_people_member
    }
}
