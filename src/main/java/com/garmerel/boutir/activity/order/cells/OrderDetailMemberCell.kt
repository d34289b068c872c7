/*
 * Binds one customer record from an order onto a recycled row, then forwards taps on the profile
 * button to a callback held by the cell. Each bind first clears the three text fields and hides
 * both the tier panel and the identity panel, because the holder may still carry an earlier row's
 * values. Only when the item's subContent is an SSMCustomer are the fields filled and one of the
 * two panels shown. The tier panel is chosen when the account has tiers activated, isPlusPlan()
 * returns true and the member has a tier; otherwise the identity panel is shown.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.isPlusPlan
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.extensions.LayoutContainer

class OrderDetailMemberCell: SimpleCell<OrderCellLayoutModel>  {

    /**
     * Read when the profile button is tapped, not when the row is bound, so it can be assigned
     * before or after binding.
     */
    var callBack: (() -> Unit)? = null

    constructor(data: OrderCellLayoutModel) : super(data)

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int,
                                  context: Context, payload: Any?) {

        // The holder must implement LayoutContainer or the cast throws ClassCastException, and a
        // null containerView throws at the non-null assertion.
        val containerView = (holder as LayoutContainer).containerView!!

        // reset view
        containerView.findViewById<AppCompatTextView>(R.id.memberNameTextView).text = ""
        // Hiding both panels here means that a subContent which is not an SSMCustomer leaves the
        // row with neither panel and with blank texts.
        containerView.findViewById<LinearLayout>(R.id.tierContainerView).visibility = View.GONE
        containerView.findViewById<ThemeLinearLayout>(R.id.memberIdentify).visibility = View.GONE
        containerView.findViewById<AppCompatTextView>(R.id.memberPhone).text = ""
        containerView.findViewById<AppCompatTextView>(R.id.memberEmail).text = ""

        (item.subContent as? SSMCustomer)?.let {member ->

            if (App.me.account?.isActivatedTier == true  && isPlusPlan() && member.tier != null) {
                // show tier view
                containerView.findViewById<LinearLayout>(R.id.tierContainerView).visibility = View.VISIBLE
                containerView.findViewById<ThemeLinearLayout>(R.id.memberIdentify).visibility = View.GONE

                // The icon and the change-tier button start hidden. The icon comes back only when
                // the tier has a displayIcon, and this method never shows the change-tier button.
                containerView.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                containerView.findViewById<View>(R.id.tierInfoView).findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE

                member.tier?.let { tier ->

                    containerView.findViewById<View>(R.id.tierInfoView).findViewById<ThemeTextView>(R.id.tierNameView).let {
                        it.text = tier.tierName
                    }

                    // displayIcon is passed to the SVG loader together with the icon view. When it
                    // is null, the icon keeps the hidden state set above.
                    tier.displayIcon?.let {
                        containerView.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.VISIBLE
                        ImageUtils.loadSVG(it, containerView.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon), true)
                    }
                }
            } else {
                // show old view
                containerView.findViewById<LinearLayout>(R.id.tierContainerView).visibility = View.GONE
                containerView.findViewById<ThemeLinearLayout>(R.id.memberIdentify).visibility = View.VISIBLE
            }

            // A null or empty name shows the placeholder " - ". For example, a name of "" is
            // displayed as " - ".
            val memberName = if (member.name.isNullOrEmpty()) " - " else member.name
            containerView.findViewById<AppCompatTextView>(R.id.memberNameTextView).text = memberName


            // Only the first phone entry is shown. An empty list shows " - " instead, which keeps
            // first() from throwing.
            val memberPhone = if (member.phones.isEmpty()) " - " else member.phones.first().phone
            containerView.findViewById<AppCompatTextView>(R.id.memberPhone).text = memberPhone

            val memberEmail = if (member.email.isNullOrEmpty()) " - " else member.email
            containerView.findViewById<AppCompatTextView>(R.id.memberEmail).text = memberEmail

            containerView.findViewById<AppCompatButton>(R.id.viewProfileButton).setOnClickListener {
                callBack?.invoke()
            }
        }
    }

    /**
     * The layout must contain every view id looked up in onBindViewHolder, or findViewById returns
     * null and the access fails.
     */
    override fun getLayoutRes(): Int {
        return R.layout.cell_order_member_info
    }
}
