/*
 * Binds the header of a pending cart's details. It shows the customer's picture and name with a
 * message button, or a non-member placeholder when the cart has no customer. It then blanks the
 * details unless the current subscription is a shop plan.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.cell_pending_cart_details_header.*

class PendingCartDetailsHeaderCell(data: SSMCart) : SimpleCell<SSMCart>(data) {
    // Receives "Message" when the message button is tapped. While it is null, taps do nothing.
    var callback: ((eventName: String) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val cart = item

        cart.customer?.apply {

            ImageUtils.load(profileUrl, holder.imageView, ImageUtils.ImageType.thumbnail)
            holder.nameTextView.text = name

            // The button is hidden only when the customer has neither an email nor any phone.
            holder.messageButton.visibility = when {
                email == null && phones.isEmpty() -> View.GONE
                else -> View.VISIBLE
            }
            holder.messageButton.setOnClickListener {
                callback?.invoke("Message")
            }
        } ?: run {
            holder.nameTextView.text = context.getString(R.string.TXT_SSM_People_Non_Member)
            holder.imageView.setImageResource(R.drawable.non_members)
            holder.messageButton.visibility = View.GONE
        }

        // customer details are only shown on a shop plan
        if (App.me.currentSubscription?.isShopPlan() == true) {
            return
        } else {
            // Outside a shop plan the name becomes "--" and the button is hidden, even for
            // non-members, while the loaded picture stays.
            holder.nameTextView.text = "--"
            holder.messageButton.visibility = View.GONE
        }
    }


    override fun getLayoutRes(): Int {
        return R.layout.cell_pending_cart_details_header
    }
}
