/*
 * Shows one pending cart in the people list, whether or not it belongs to a known customer. A row
 * holds the owner's name and avatar or a non-member placeholder, the time since the cart changed,
 * up to four product thumbnails, an item count and, for tier-enabled plus-plan accounts, the
 * owner's tier. onBindViewHolder fills the views of the layout from getLayoutRes, using the
 * SSMCart item and the account state in App.me.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.utils.formattedElapsedDays
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.cell_people_pending_cart.*

class PeoplePendingCartCell(data: SSMCart): SimpleCell<SSMCart>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // A cart without a customer is shown as a non-member, with a fixed label and the
        // non_members drawable instead of a remote avatar.
        if(item.customer != null) {
            holder.nameTextView.text = item.customer?.name
            ImageUtils.load(
                item.customer!!.profileUrl,
                holder.imageView,
                ImageUtils.ImageType.thumbnail
            )
        } else {
            holder.nameTextView.text = context.getString(R.string.TXT_SSM_People_Non_Member)
            holder.imageView.setImageResource(R.drawable.non_members)
        }

        // Masks the name with "--" only when a subscription exists and is neither a shop nor a
        // plus plan. With no subscription, both sides compare null to false, which is false, so
        // the name stays.
        if (App.me.currentSubscription?.isShopPlan() == false && App.me.currentSubscription?.isPlusPlan() == false) {
            holder.nameTextView.text = "--"
        }
        holder.timeTextView.text = context.getString(R.string.TXT_SSM_Pending_Cart_Updated) + " " + this.item.mTime.toDate.formattedElapsedDays

        // Each of slots 1 to 4 is shown whenever the cart has that many items, even when the item
        // has no images. Only the image load depends on a first image being present.
        if(this.item.items.isNotEmpty()) {
            holder.product1ImageView.visibility = View.VISIBLE
            this.item.items[0].data.images?.firstOrNull()?.let {
                ImageUtils.load(it, holder.product1ImageView, ImageUtils.ImageType.thumbnail, true)
            }
        } else holder.product1ImageView.visibility = View.GONE

        if(this.item.items.size >= 2) {
            holder.product2ImageView.visibility = View.VISIBLE
            this.item.items[1].data.images?.firstOrNull()?.let {
                ImageUtils.load(it, holder.product2ImageView, ImageUtils.ImageType.thumbnail, true)
            }
        } else holder.product2ImageView.visibility = View.GONE

        if(this.item.items.size >= 3) {
            holder.product3ImageView.visibility = View.VISIBLE
            this.item.items[2].data.images?.firstOrNull()?.let {
                ImageUtils.load(it, holder.product3ImageView, ImageUtils.ImageType.thumbnail, true)
            }
        } else holder.product3ImageView.visibility = View.GONE

        if(this.item.items.size >= 4) {
            holder.product4ImageView.visibility = View.VISIBLE
            this.item.items[3].data.images?.firstOrNull()?.let {
                ImageUtils.load(it, holder.product4ImageView, ImageUtils.ImageType.thumbnail, true)
            }
        } else holder.product4ImageView.visibility = View.GONE

        // Five or more items get a "..." line above the count, as only four thumbnails fit; 7
        // items gives "...\n7 " plus the items string.
        if(this.item.items.size >= 5) {
            holder.countTextView.text = "...\n${this.item.items.size} ${context.getString(R.string.TXT_ITEM_Items)}"
        } else holder.countTextView.text = "${this.item.items.size} ${context.getString(R.string.TXT_ITEM_Items)}"


        // The section and its change-tier button start hidden, and nothing in this cell shows the
        // button again.
        holder.tierInfoLayout.visibility = View.GONE
        holder.tierInfoLayout.findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
        if(App.me.account?.isActivatedTier == true && App.me.currentSubscription?.isPlusPlan() == true) {
            // A cart with no customer still gets the visible section when these checks pass, but
            // no tier data is set in it.
            holder.tierInfoLayout.visibility = View.VISIBLE

            item.customer?.let {
                val mTier = it.tier
                if (mTier != null) {
                    holder.tierInfoLayout.visibility = View.VISIBLE
                    // The icon shows only when the tier supplies a displayIcon, loaded as SVG; the
                    // tier name is set either way.
                    holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                    mTier.displayIcon?.let { url ->
                        holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.VISIBLE
                        ImageUtils.loadSVG(url, holder.tierInfoLayout.findViewById<AppCompatImageView>(R.id.tierIcon), true)
                    }
                    holder.tierInfoLayout.findViewById<ThemeTextView>(R.id.tierNameView).text = mTier.tierName
                }
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_people_pending_cart
    }

}
