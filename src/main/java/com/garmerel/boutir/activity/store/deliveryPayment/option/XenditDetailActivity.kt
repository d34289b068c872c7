/*
 * Shows and edits a Xendit payment setup: the account email, the number of transfer expiry days,
 * and one switch per payment channel, grouped into bank, e-wallet and retail outlet sections. The
 * model passed in the intent goes to the view model as a Koin parameter. onBindView asks the view
 * model to load, then registers observers. Each form-data emission fills the fields and either
 * builds or refreshes the switches. Switch taps report each channel's new status to the view
 * model, and the right header item validates and saves the day count. channelItemViews is the
 * state shared by building, refreshing and wiring the switches.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.XenditDetailViewModel
import com.garmerel.boutir.model.XenditPaymentChannelItemModel
import com.garmerel.boutir.model.XenditPaymentChannelModel
import com.garmerel.boutir.model.XenditPaymentModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class XenditDetailActivity : BasicActivity() {

    /**
     * Read once, on first access; the nullable cast lets a missing extra become null instead of
     * throwing, and that null is what the view model receives.
     */
    private val xenditPaymentModel: XenditPaymentModel? by lazy { intent.getSerializableExtra("xenditPaymentModel") as XenditPaymentModel? }
    private val xenditDetailViewModel: XenditDetailViewModel by viewModel { parametersOf(xenditPaymentModel) }
    /**
     * Holds every switch that has been built, in the order virtual accounts, e-wallets, then
     * retail outlets. Whether it is empty decides if createPaymentChannelView builds new views or
     * updates the ones already there.
     */
    var channelItemViews: MutableList<InfoSwitchView> = mutableListOf()

    override fun setLayout(): Int {
        return R.layout.activity_xendit_details
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        // The load is requested before bindVM registers any observers, so results only reach the
        // screen through the observers added below.
        xenditDetailViewModel.onDelayLoadData()
        bindVM()
    }

    private fun bindVM() {
        val rightItem: ThemeTextView = findViewById(R.id.rightItem)
        addTo(rightItem.setOnShakeProofClickListener {
            checkAndSave()
        })

        // Failure and Success only hide the spinner, SuccessAndBack also closes the screen, and
        // any other state is ignored.
        xenditDetailViewModel.loadingStatus.observe(this) { state ->
            when (state) {
                is OutputProtocolType.Failure -> hideLoading()
                is OutputProtocolType.Success -> hideLoading()
                is OutputProtocolType.SuccessAndBack -> { hideLoading(); onBackPressed() }
                is OutputProtocolType.Loading -> showLoading()
                else -> {}
            }
        }

        xenditDetailViewModel.updateFormDataSubject.observe(this) { data ->
            val emailView: InfoTwoLineTextView = findViewById(R.id.emailView)
            emailView.setContentText(data.xenditUser?.xenditEmail)

            val transferDayView: InfoEditTextView = findViewById(R.id.transferDayView)
            transferDayView.setContent(data.xenditUser?.getExpiryDays().toString())

            // This runs on every emission, so addChannelMethodActions sets the click listener on
            // each switch again; because setOnClickListener replaces the old listener, a switch
            // never ends up with two.
            data.paymentChannels?.let {
                createPaymentChannelView(it)
                addChannelMethodActions()
            }
        }
    }

    fun addChannelMethodActions() {
        if (channelItemViews.isEmpty()) return
        channelItemViews.forEach {
            it.getSwitchView().setOnClickListener { _ ->
                val status = it.getSwitchView().isChecked
                onChangeItemViewStatus(it, status)
            }
        }
    }

    fun onChangeItemViewStatus(itemView: InfoSwitchView, status: Boolean) {
        (itemView.tag as? XenditPaymentChannelItemModel)?.let { item ->
            xenditDetailViewModel.onChangeChannelStatus(item, status)
        } ?: run {
            // A switch whose tag is not a channel item has no channel to update, so it is flipped
            // back to undo the user's toggle.
            itemView.setChecked(!status)
        }
    }

    fun createPaymentChannelView(channelModel: XenditPaymentChannelModel) {
        val bankSectionHeader: ThemeTextView = findViewById(R.id.bankSectionHeader)
        // Each section header is shown only when its list has at least one channel.
        bankSectionHeader.visibility = if (channelModel.virtualAccounts.isNotEmpty()) View.VISIBLE else View.GONE
        val walletSectionHeader: ThemeTextView = findViewById(R.id.walletSectionHeader)
        walletSectionHeader.visibility = if (channelModel.ewallets.isNotEmpty()) View.VISIBLE else View.GONE
        val retailOutletSectionHeader: ThemeTextView = findViewById(R.id.retailOutletSectionHeader)
        retailOutletSectionHeader.visibility = if (channelModel.retailOutlets.isNotEmpty()) View.VISIBLE else View.GONE

        // Views are built only on the first emission. Later emissions match channels by key: if
        // switches exist for A and B and the new data has B inactive plus a new C, then B is
        // unchecked and C gets no switch.
        if (channelItemViews.isEmpty()) {
            val bankItemStackView: LinearLayout = findViewById(R.id.bankItemStackView)
            // Each stack is cleared so the first build starts with no leftover child views.
            bankItemStackView.removeAllViews()
            val walletItemStackView: LinearLayout = findViewById(R.id.walletItemStackView)
            walletItemStackView.removeAllViews()
            val retailOutletItemStackView: LinearLayout = findViewById(R.id.retailOutletItemStackView)
            retailOutletItemStackView.removeAllViews()
            channelModel.virtualAccounts.forEach { item ->
                val view = InfoSwitchView(this)
                view.setChecked(item.isActive)
                view.setTitle(item.key)
                view.tag = item
                val bankItemStackView: LinearLayout = findViewById(R.id.bankItemStackView)
                bankItemStackView.addView(view)
                channelItemViews.add(view)
            }
            channelModel.ewallets.forEach { item ->
                val view = InfoSwitchView(this)
                view.setChecked(item.isActive)
                view.setTitle(item.key)
                view.tag = item
                val walletItemStackView: LinearLayout = findViewById(R.id.walletItemStackView)
                walletItemStackView.addView(view)
                channelItemViews.add(view)
            }
            channelModel.retailOutlets.forEach { item ->
                val view = InfoSwitchView(this)
                view.setChecked(item.isActive)
                view.setTitle(item.key)
                view.tag = item
                val retailOutletItemStackView: LinearLayout = findViewById(R.id.retailOutletItemStackView)
                retailOutletItemStackView.addView(view)
                channelItemViews.add(view)
            }
        } else {
            // Views already exist: refresh the ones whose channel key matches
            channelModel.virtualAccounts.forEach { item ->
                val index = channelItemViews.indexOfFirst { (it.tag as XenditPaymentChannelItemModel).key == item.key }
                if (index > -1) {
                    channelItemViews[index].setChecked(item.isActive)
                    // The tag is replaced so that the next toggle sends the latest model for that
                    // channel.
                    channelItemViews[index].tag = item
                }
            }
            channelModel.ewallets.forEach { item ->
                val index = channelItemViews.indexOfFirst { (it.tag as XenditPaymentChannelItemModel).key == item.key }
                if (index > -1) {
                    channelItemViews[index].setChecked(item.isActive)
                    channelItemViews[index].tag = item
                }
            }
            channelModel.retailOutlets.forEach { item ->
                val index = channelItemViews.indexOfFirst { (it.tag as XenditPaymentChannelItemModel).key == item.key }
                if (index > -1) {
                    channelItemViews[index].setChecked(item.isActive)
                    channelItemViews[index].tag = item
                }
            }
        }
    }

    fun checkAndSave() {
        val transferDayView: InfoEditTextView = findViewById(R.id.transferDayView)
        // An empty field stops the save and shows a toast made of the generic "input field"
        // message followed by the expiry-date title in parentheses.
        if (transferDayView.content.isEmpty()) {
            showToast(getString(R.string.TXT_APP_Msg_input_field) + " : (${getString(R.string.TXT_Store_Payment_ExpiryDate_Title)})")
            return
        }

        // The field is read again and converted to an Int before it goes to the view model.
        xenditDetailViewModel.onSaveTransferDay(findViewById<InfoEditTextView>(R.id.transferDayView).content.toInt())
    }
}
