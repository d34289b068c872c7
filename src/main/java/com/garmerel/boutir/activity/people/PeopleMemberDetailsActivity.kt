/*
 * Shows one member's details and lets the user message the member or change their tier. initCommon
 * reads the intent extras and calls loadData. loadData fetches the customer, and bindData then
 * rebuilds the recycler cells: a header cell, an action toggle cell, and below them either the
 * recent-signal content or the order history. The activity shares three pieces of state: customer,
 * the cells list and changeActionType. These let the toggle and any reload redraw the same tab. A
 * tier change goes through a bottom sheet, then a confirm dialog, then the service call, and ends
 * with a reload and a sticky EventBus event.
 */
package com.garmerel.boutir.activity.people

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.jaychang.srv.SimpleRecyclerView
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.ChangeActionType
import com.garmerel.boutir.activity.people.cells.MemberActionHeaderCell
import com.garmerel.boutir.activity.people.cells.MemberRecentSignalCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberDetailTimeCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberDetailsHeaderCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberOrderHistoryResultCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberProductCell
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyMemberTierLevel
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.formattedDate24YMDHm
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.formattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

@Suppress("DEPRECATION")
class PeopleMemberDetailsActivity : BasicActivity() {
    /**
     * Assigned only when loadData gets a result, so bindData, the show methods, actionMessage and
     * the tier code must run after a successful load; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customer: SSMCustomer

    /**
     * Comes from the "id" intent extra, or is empty when that extra is missing, and is passed
     * unchanged to getMemberById.
     */
    private var customerId = ""
    /**
     * Index 0 holds the details header, index 1 holds the action header cell, and every content
     * cell sits at index 2 or later; updateActionCellStatus and both show methods depend on this
     * layout.
     */
    private val cells = CopyOnWriteArrayList<SimpleCell<*>>()
    /**
     * Kept across reloads so that loadData redraws whichever tab was last selected.
     */
    private var changeActionType: ChangeActionType = ChangeActionType.recentSignal

    /**
     * Passed to getMemberById; callServiceChangeTier sets it to true before reloading.
     */
    private var isLoadOrderHistory = false

    companion object {
        /**
         * Intent extra key that initCommon reads; it defaults to false when absent.
         */
        const val ISLOADORDERHISTORY = "ISLOADORDERHISTORYKEY"
    }

    override fun setLayout(): Int? {
        return R.layout.activity_people_member_details
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates into the toolbar's own menu instead of the menu argument; showMessageButton
        // later clears that same toolbar menu.
        findViewById<ThemeToolbar>(R.id.newToolbar).inflateMenu(R.menu.menu_member_detail)
        val item: MenuItem = findViewById<ThemeToolbar>(R.id.newToolbar).menu.findItem(R.id.memberDetailMessage)
        // throttleFirst lets one click through and drops further clicks within the next 500 ms,
        // which prevents opening stacked bottom sheets.
        item.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(PeopleMemberDetailsActivity::class.java.simpleName, "Menu點擊異常 -> $it")
                    }
                }, onNext = {
                    actionMessage()
                }).addTo()

        return true
    }

    private fun initCommon() {
        // Both extras must be read before loadData, because loadData uses customerId and
        // isLoadOrderHistory.
        isLoadOrderHistory = intent.getBooleanExtra(ISLOADORDERHISTORY, false)
        needBackButton = true
        customerId = intent.getStringExtra("id").orEmpty()
        loadData()
    }

    fun loadData() {
        // The callback always hides the loading state; an error shows a dialog and stops, and a
        // null result without an error leaves the screen unchanged.
        showLoading()
        DataRepository.shared.getMemberById(customerId, isLoadOrderHistory) {
            hideLoading()
            it.throwable?.let {
                showMessageDialog(it.message)
                return@getMemberById
            }
            it.result?.let {
                customer = it
                // Redraws the current tab, so a reload after the toggle stays on order history.
                bindData(changeActionType == ChangeActionType.recentSignal)
                // Runs only after a successful load, once the options menu has been inflated.
                showMessageButton()
            }
        }
    }

    private fun bindData(isLoadRecentData: Boolean = true) {
        // Each call creates new header cells with new subscriptions; these subscriptions are bound
        // to the activity lifecycle.
        cells.clear()

        // The header cell receives the pair (true, customer), and its tier callback opens the tier
        // sheet.
        cells.add(PeopleMemberDetailsHeaderCell(true to customer).apply {
            didChangeTirCallBack = {
                actionChangeTier()
            }
        })
        cells.add(
            MemberActionHeaderCell(changeActionType).apply {
                buttonActionSubject.observeOn(AndroidSchedulers.mainThread())
                    .compose(provider.bindToLifecycle()).subscribe {
                        updateActionCellStatus()
                    }
            }
        )
        if (isLoadRecentData) {
            showRecentSignal()
        } else {
            showOrderHistory()
        }
    }

    private fun updateActionCellStatus() {
        // Flips the tab stored in the toggle cell; for example, an item of recentSignal becomes
        // orderHistory, and any other value becomes recentSignal.
        if (cells[1].item is ChangeActionType) {
            changeActionType = cells[1].item as ChangeActionType
            changeActionType = when (changeActionType) {
                ChangeActionType.recentSignal -> {
                    ChangeActionType.orderHistory
                }
                else -> ChangeActionType.recentSignal
            }
            (cells[1] as SimpleCell<ChangeActionType>).item = changeActionType
            if (changeActionType == ChangeActionType.recentSignal) {
                showRecentSignal()
            } else {
                showOrderHistory()
            }
        }
    }

    private fun showRecentSignal() {
        // Keeps only the two header cells; for example, a list of 6 cells loses indices 2 to 5.
        if (cells.size >= 3) {
            cells.removeAll(cells.subList(2, cells.size))
        }

        // Shows " - " when there is no last purchase date or when it does not convert to a date.
        val formattedDate = customer.lastPurchaseDate?.toDate?.formattedDateStringDateOnly ?: " - "

        cells.add(
            MemberRecentSignalCell(
                formattedDate
            )
        )

        // Fall back to the first pending cart when the current cart is empty
        val carts = customer.cart?.items.orEmpty().ifEmpty {
            customer.summary?.pendingCarts?.firstOrNull()?.items.orEmpty()
        }

        // With no items in either cart, a single placeholder cell is added with the flag false.
        if (carts.isEmpty()) {
            cells.add(PeopleMemberDetailTimeCell(false to " - "))
        } else {
            carts.forEach { cartItem ->
                cells.add(PeopleMemberProductCell(cartItem))
            }
        }
        // Clears the recycler and adds back the whole list, header cells included, instead of
        // patching rows.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells(false)
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    private fun showOrderHistory() {
        if (cells.size >= 3) {
            cells.removeAll(cells.subList(2, cells.size))
        }

        // Adds the totals cell only when a summary exists; its four values use the map keys that
        // the cell reads.
        if (customer.summary != null) {
            val summary = customer.summary!!
            // Uses the account currency, or HKD's currencyName when there is no account or no
            // currency; each amount becomes the currency, a space, and the formatted price.
            val currChar = App.me.account?.currency ?: CurrencyType.HKD.currencyName
            val totalOrder = "${summary.totalOrders}"
            val totalSpending = "$currChar ${summary.totalSpending.formattedPrice}"
            val netSpending = "$currChar ${summary.netSpending.formattedPrice}"
            val shippingCost = "$currChar ${summary.shippingCost.formattedPrice}"

            cells.add(
                PeopleMemberOrderHistoryResultCell(
                    hashMapOf(
                        "totalOrder" to totalOrder,
                        "totalSpending" to totalSpending,
                        "netSpending" to netSpending,
                        "totalShipping" to shippingCost
                    )
                )
            )
        }

        // A missing summary and an empty history both produce one placeholder time cell flagged
        // true; a null history list with a summary present adds nothing here.
        if (customer.summary == null) {
            // header , time
            cells.add(PeopleMemberDetailTimeCell(true to " - "))
        } else if (customer.summary?.historyShippingCarts?.size == 0) {
            // 沒有訂單
            cells.add(PeopleMemberDetailTimeCell(true to " - "))
        } else {
            // add list
            customer.summary?.historyShippingCarts?.forEachIndexed { index, carts ->
                val displayTime =
                    carts.time.toDate.formattedDate24YMDHm
                // header , time
                cells.add(PeopleMemberDetailTimeCell((index == 0) to displayTime))

                // products
                carts.items.forEach { cart ->
                    cells.add(PeopleMemberProductCell(cart))
                }
            }
        }
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells(false)
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    private fun showMessageButton() {
        // Enterprise users lose the message menu item, so actionMessage can only be reached from
        // the menu by other users.
        if (App.me.isEnterpriseUser()) {
            findViewById<ThemeToolbar>(R.id.newToolbar).menu.clear()
        }
    }

    fun actionMessage() {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.bottom_sheet_people_member_message)

        val whatsappButton = dialog.findViewById<View>(R.id.whatsappButton)
        val whatsappValueTextView = dialog.findViewById<TextView>(R.id.whatsappValueTextView)

        // Uses only the first phone, appended as stored to the wa.me URL and opened through
        // OpenUrlUtils.
        if (customer.phones.isNotEmpty()) {
            whatsappButton?.visibility = View.VISIBLE
            whatsappValueTextView?.text = customer.phones[0].phone
            whatsappButton?.setOnClickListener {
                App.me.trackingEventGA("SSM", "People_member_info_message_whatsapp")
                OpenUrlUtils.shared.openBrowser("https://wa.me/" + customer.phones[0].phone)
            }
        } else {
            whatsappButton?.visibility = View.GONE
        }



        // The sheet layout must contain these views, or the non-null assertions throw.
        val emailButton = dialog.findViewById<View>(R.id.emailButton)!!
        val emailValueTextView = dialog.findViewById<View>(R.id.emailValueTextView) as TextView

        if (customer.email != null) {
            emailButton.visibility = View.VISIBLE
            emailValueTextView.text = customer.email
            emailButton.setOnClickListener {
                App.me.trackingEventGA("SSM", "People_member_info_message_email")
                val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:" + customer.email)
                }
                // When no app can handle a mailto intent, the click is only tracked and nothing
                // opens.
                if (emailIntent.resolveActivity(packageManager) != null) {
                    startActivity(emailIntent)
                }
            }
        } else {
            emailButton.visibility = View.GONE
        }
        val dismissButton = dialog.findViewById<View>(R.id.dismissButton)!!
        dismissButton.setOnClickListener {
            dialog.dismiss()
        }

        // The sheet ignores both back presses and outside touches, so dismissButton is its only
        // way to close.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun actionChangeTier() {
        val sheetDialog = BottomSheetDialog(this)

        // Inflated without a parent and then given to the sheet with setContentView.
        val tierGroupView = LayoutInflater.from(this).inflate(R.layout.widget_change_tier, null, false)
        addTierCartView(tierGroupView, sheetDialog)

        sheetDialog.setContentView(tierGroupView)
        sheetDialog.show()
    }

    private fun addTierCartView(tierGroupView: View, sheetDialog: BottomSheetDialog) {
        // A null account or a null result from onSortOutTierData leaves the sheet showing no
        // cards; each group becomes one card, with its first tier on the left and its last tier on
        // the right.
        App.me.account?.onSortOutTierData()?.let { tiers ->
            tiers.forEach {
                val widgetTierCard =
                    LayoutInflater.from(this).inflate(R.layout.widget_tier_card, tierGroupView.findViewById(R.id.tierContainerView), false)

                val leftTierButton = widgetTierCard.findViewById<ThemeTextView>(R.id.leftTextView)
                val rightTierButton = widgetTierCard.findViewById<ThemeTextView>(R.id.rightTextView)

                leftTierButton.text = it.first().tierName

                it.first().displayIcon?.let { iconSvg ->
                    widgetTierCard.findViewById<AppCompatImageView>(R.id.leftIconView).apply {
                        ImageUtils.loadSVG(iconSvg, this, true)
                    }
                }

                // The member's current tier is disabled and given the full grey background; when
                // customer.tier is null, every tier stays enabled.
                if (it.first().id != customer.tier?.id) {
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).isEnabled = true
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).setBackgroundResource(R.drawable.bg_border_grey)
                } else {
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).isEnabled = false
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).setBackgroundResource(R.drawable.bg_border_full_grey)
                }
                // The click listener reads the TierModel back from this tag.
                widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).tag = it.first()

                // A last tier named "empty" hides the right slot with INVISIBLE, so it still takes
                // up space, and leaves the slot untagged, so its listener does nothing.
                if (it.last().tierName == "empty") {
                    rightTierButton.text = ""
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).visibility = View.INVISIBLE
                    widgetTierCard.findViewById<AppCompatImageView>(R.id.rightIconView).visibility = View.GONE
                } else {
                    rightTierButton.visibility = View.VISIBLE
                    rightTierButton.text = it.last().tierName
                    widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).tag = it.last()

                    it.last().displayIcon?.let { iconSvg ->
                        widgetTierCard.findViewById<AppCompatImageView>(R.id.rightIconView).apply {
                            ImageUtils.loadSVG(iconSvg, this, true)
                        }
                    }

                    if (it.last().id != customer.tier?.id) {
                        widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).isEnabled = true
                        widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).setBackgroundResource(R.drawable.bg_border_grey)
                    } else {
                        widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).isEnabled = false
                        widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).setBackgroundResource(R.drawable.bg_border_full_grey)
                    }
                }

                tierGroupView.findViewById<ThemeLinearLayout>(R.id.tierContainerView).addView(widgetTierCard)

                // Dismisses the sheet before the confirm dialog; an untagged view fails the as?
                // cast and the listener returns.
                widgetTierCard.findViewById<ThemeLinearLayout>(R.id.leftLayout).setOnClickListener { view ->
                    (view.tag as? TierModel)?.let(fun(it: TierModel) {
                        sheetDialog.dismiss()
                        onChangeTier(it)
                    })
                }

                widgetTierCard.findViewById<ThemeLinearLayout>(R.id.rightLayout).setOnClickListener { view ->
                    (view.tag as? TierModel)?.let(fun(it: TierModel) {
                        sheetDialog.dismiss()
                        onChangeTier(it)
                    })
                }
            }
        }
    }

    private fun onChangeTier(changeTier: TierModel) {
        // The service is called only from the dialog's confirm callback.
        TierCommonDialog.create(
            this,
            R.drawable.icon_tier_warning,
            R.string.TXT_SSM_Member_Change_Tier_Confirm_Dialog_Title,
            R.string.TXT_SSM_Member_Change_Tier_Confirm_Dialog_Desc,
            {
                callServiceChangeTier(changeTier)
            },
        ).show()
    }

    private fun callServiceChangeTier(changeTier: TierModel) {
        showLoading()

        // Sends this single member's id in a list under member_ids; the target tier id goes as a
        // separate argument.
        val params = hashMapOf<String, Any>(
            "member_ids" to arrayListOf(customer.id)
        )
        DataRepository.shared.onModifyMemberTierLevel(params, changeTier.id) { message, error ->
            hideLoading()

            // An error whose localizedMessage is null is not handled here and falls through to the
            // message check.
            error?.localizedMessage?.let { localizedMessage ->
                showMessageDialog(localizedMessage)
                return@onModifyMemberTierLevel
            }

            // A non-empty message reloads only after its dialog closes; this path does not set
            // isLoadOrderHistory and does not post the event.
            if (!message.isNullOrEmpty()) {
                showMessageDialog(message) {
                    loadData()
                }
                return@onModifyMemberTierLevel
            }

            // Success reloads the member with order history and posts a sticky event, so
            // subscribers that register later still receive it.
            isLoadOrderHistory = true
            loadData()
            EventBus.getDefault().postSticky(EventConstantForPeople.onUpdateDataWithChangeTier(true))
        }
    }
}
