/*
 * Shows one pending cart from the launching intent as a list: an optional customer header, the
 * cart's date, then one row per item or a " - " placeholder. actionMessage builds a bottom sheet
 * with WhatsApp and email options for the cart's customer. It shows each option only when the
 * customer has a phone or an email. Both methods read the cart field, which onCreate fills from
 * the intent before bindData runs.
 */
package com.garmerel.boutir.activity.people

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.activity.people.cells.MemberRecentSignalCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberDetailTimeCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberDetailsHeaderCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberProductCell
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate
import kotlinx.android.synthetic.main.activity_pending_cart_details.*

class PendingCartDetailsActivity : BaseActivity() {

    // Set in onCreate before any use; reading it earlier throws because it is lateinit.
    lateinit var cart: SSMCart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_cart_details)
        needBackButton = true

        // Callers must put an SSMCart under the "cart" key; a missing or different extra makes
        // this cast throw.
        cart = intent.getSerializableExtra("cart") as SSMCart

        bindData()
    }

    fun bindData() {
        val cells = ArrayList<SimpleCell<*>>()

        //Customer
        cart.customer?.let {
            // The header row is skipped when the cart has no customer.
            cells.add(PeopleMemberDetailsHeaderCell(Pair(first = false, second = it)))
        }

        // mTime is converted to a date and formatted as a date only, without hours or minutes.
        val formattedCartTime = cart.mTime.toDate.formattedDateStringDateOnly
        cells.add(MemberRecentSignalCell(formattedCartTime))

        // A null or empty item list yields a single " - " placeholder row instead of product rows.
        if (!cart.items.isNullOrEmpty()) {
            for (product in cart.items) {
                cells.add(PeopleMemberProductCell(product))
            }
        } else {
            cells.add(PeopleMemberDetailTimeCell(Pair(first = false, second = " - ")))
        }

        recyclerView.addCells(cells)
    }

    fun actionMessage() {
        val sheetDialog = BottomSheetDialog(this)
        sheetDialog.setContentView(R.layout.bottom_sheet_people_member_message)

        // Requires the cart to have a customer; unlike bindData, a null customer throws here.
        val customer = cart.customer!!

        val waButton = sheetDialog.findViewById<View>(R.id.whatsappButton)!!
        val waValueTextView = sheetDialog.findViewById<TextView>(R.id.whatsappValueTextView)!!
        // Only the first phone is used, both for the label and for the wa.me link.
        if (customer.phones.isNotEmpty()) {
            waButton.visibility = View.VISIBLE
            waValueTextView.text = customer.phones.first().phone

            waButton.setOnClickListener {
                App.me.trackingEventGA("SSM", "People_member_info_message_whatsapp")

                OpenUrlUtils.shared.openBrowser("https://wa.me/" + customer.phones.first().phone)
            }
        } else {
            waButton.visibility = View.GONE
        }

        val emailButton = sheetDialog.findViewById<View>(R.id.emailButton)!!
        val emailValueTextView = sheetDialog.findViewById<TextView>(R.id.emailValueTextView)!!
        if (customer.email != null) {
            emailButton.visibility = View.VISIBLE
            emailValueTextView.text = customer.email
            emailButton.setOnClickListener {
                App.me.trackingEventGA("SSM", "People_member_info_message_email")

                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:" + customer.email)
                }
                // With this check, a device without a mail app just ignores the tap instead of
                // failing to start the activity.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
        } else {
            emailButton.visibility = View.GONE
        }

        sheetDialog.findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            sheetDialog.dismiss()
        }

        // With cancelling and outside touches disabled, the close button is the only way to
        // dismiss the sheet.
        sheetDialog.setCancelable(false)
        sheetDialog.setCanceledOnTouchOutside(false)
        sheetDialog.show()
    }
}
