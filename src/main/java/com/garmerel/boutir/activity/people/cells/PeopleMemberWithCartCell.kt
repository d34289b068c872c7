/*
 * Shows one customer in the people list, centred on their pending cart: name, avatar, time since
 * the cart changed, up to four product thumbnails, an item count and, for accounts with tiers
 * activated on a plus plan, the customer's tier. onBindViewHolder fills the views of the layout
 * from getLayoutRes, using the SSMCustomer item and the account state read from App.me.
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
import com.garmerel.boutir.utils.formattedElapsedDays
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.cell_people_pending_cart.*

class PeopleMemberWithCartCell(data: SSMCustomer): SimpleCell<SSMCustomer>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // Falls back to " - " both when the name is null, where this default stays, and when it is
        // an empty string.
        holder.nameTextView.text = " - "
        item.name?.let {
            holder.nameTextView.text = if (it.isEmpty()) " - " else it
        }
        val url = item.profileUrl
        ImageUtils.load(url, holder.imageView, ImageUtils.ImageType.thumbnail)

        // The cell only works for customers with a cart: a null cart makes the !! throw while
        // binding.
        val cart = item.cart!!
        holder.timeTextView.text = context.getString(R.string.TXT_SSM_Pending_Cart_Updated) + " " + cart.mTime.toDate.formattedElapsedDays
        // Slots 1 to 4 follow one rule: a slot is hidden when the cart has fewer items than its
        // position. Otherwise it is shown, once that item's image list is non-null, and gets the
        // list's first image. An empty list shows the view without loading anything.
        if(cart.items.isNotEmpty()) {
            if(cart.items[0].data.images != null) {
                holder.product1ImageView.visibility = View.VISIBLE
                cart.items[0].data.images?.firstOrNull()?.let {
                    ImageUtils.load(it, holder.product1ImageView, ImageUtils.ImageType.thumbnail)
                }
            }
        } else holder.product1ImageView.visibility = View.GONE

        if(cart.items.size >= 2) {
            if(cart.items[1].data.images != null) {
                holder.product2ImageView.visibility = View.VISIBLE
                cart.items[1].data.images?.let {
                    it.firstOrNull()?.let { url ->
                        ImageUtils.load(url, holder.product2ImageView, ImageUtils.ImageType.thumbnail)
                    }
                }
            }
        } else holder.product2ImageView.visibility = View.GONE

        if(cart.items.size >= 3) {
            if(cart.items[2].data.images != null) {
                holder.product3ImageView.visibility = View.VISIBLE
                cart.items[2].data.images?.let {
                    it.firstOrNull()?.let { url ->
                        ImageUtils.load(url, holder.product3ImageView, ImageUtils.ImageType.thumbnail)
                    }
                }
            }
        } else holder.product3ImageView.visibility = View.GONE

        if(cart.items.size >= 4) {
            if(cart.items[3].data.images != null) {
                holder.product4ImageView.visibility = View.VISIBLE
                cart.items[3].data.images?.let {
                    it.firstOrNull()?.let { url ->
                        ImageUtils.load(url, holder.product4ImageView, ImageUtils.ImageType.thumbnail)
                    }
                }
            }
        } else holder.product4ImageView.visibility = View.GONE

        // Only four thumbnails exist, so five or more items get a "..." line first; 6 items gives
        // "...\n6 " plus the items string.
        if(cart.items.size >= 5) {
            holder.countTextView.text = "...\n${cart.items.size} ${context.getString(R.string.TXT_ITEM_Items)}"
        } else holder.countTextView.text = "${cart.items.size} ${context.getString(R.string.TXT_ITEM_Items)}"
        // Hidden first, so the section appears only for an activated tier on a plus plan; a null
        // account or subscription fails the == true checks.
        holder.tierInfoLayout.visibility = View.GONE
        if(App.me.account?.isActivatedTier == true && App.me.currentSubscription?.isPlusPlan() == true) {
            // Once those checks pass, the section stays visible even if this customer has no tier.
            holder.tierInfoLayout.visibility = View.VISIBLE
            val mTier = item.tier
            if (mTier != null) {
                holder.tierInfoLayout.visibility = View.VISIBLE
                // The icon stays hidden unless the tier has a displayIcon, which is loaded into it
                // as SVG.
                holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                mTier.displayIcon?.let {
                    holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.VISIBLE
                    ImageUtils.loadSVG(it, holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon), true)
                }
                holder.tierInfoLayout.findViewById<ThemeTextView>(R.id.tierNameView).text = mTier.tierName
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_people_pending_cart
    }

}
