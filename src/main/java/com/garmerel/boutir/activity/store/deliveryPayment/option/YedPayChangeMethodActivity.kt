/*
 * Shows four switches that turn individual payment methods on and off, and keeps the store account
 * in step when the user leaves. The view model's form data sets every switch, and its loading
 * status drives the progress indicator and error dialogs. Turning a switch on calls the view model
 * at once. Turning one off first asks for confirmation and then hands the answer to the view
 * model. On back, if the view model asks for a refresh, the form flags are copied into the account
 * and a sticky settings event is posted before the activity closes.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.YedPayChangeMethodViewModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.utils.showConfirmDialog
import kotlinx.android.synthetic.main.activity_yed_pay_change_method.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class YedPayChangeMethodActivity : BasicActivity() {
    /**
     * Lazily injected by Koin and shared by the observers, the click handlers and onBackPressed,
     * so they all read and write one form state.
     */
    private val viewModel: YedPayChangeMethodViewModel by viewModel()

    override fun setLayout() = R.layout.activity_yed_pay_change_method

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // When no refresh is flagged, back just closes, without touching the account or posting
        // the event.
        if (viewModel.isNeedToRefresh) {
            val formModel = viewModel.updateFormLiveData.value
            // A null form skips the account update, but the sticky event below is still posted.
            if (formModel != null) {
                // update account
                val account = App.me.account
                // If the account or its yedPayModel is null, nothing is copied, yet
                // onUpdateAccountInfo is still called with that account.
                account?.yedPayModel?.apply {
                    alipay = formModel.isActiveAliPay
                    aliPayHK = formModel.isActiveAliPayHK
                    weChatPay = formModel.isActiveWeChatPay
                    unionPay = formModel.isActiveUnionPay
                }

                onUpdateAccountInfo(account)
            }

            // Sticky, so a subscriber that registers after this screen closes still receives the
            // update.
            EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Yed))
        }
        // Called last, so the account update and the event happen before the activity finishes.
        super.onBackPressed()
    }

    private fun initCommon() {
        needBackButton = true

        aliPayCNSwitchView.titleView.text = getString(R.string.TXT_STORE_Payment_Alipay)
        aliPayCNSwitchView.subTitleView.visibility = View.GONE
        // Each switch row shows only its title: subtitle, info view and divider line are hidden,
        // the same for all four rows.
        aliPayCNSwitchView.isHiddenLineView = true
        aliPayCNSwitchView.infoView.visibility = View.GONE

        aliPayHKSwitchView.titleView.text = getString(R.string.TXT_STORE_Payment_AlipayHK)
        aliPayHKSwitchView.subTitleView.visibility = View.GONE
        aliPayHKSwitchView.isHiddenLineView = true
        aliPayHKSwitchView.infoView.visibility = View.GONE

        weChatPaySwitchView.titleView.text = getString(R.string.TXT_Order_Filter_Yed_WeChat_Pay)
        weChatPaySwitchView.subTitleView.visibility = View.GONE
        weChatPaySwitchView.isHiddenLineView = true
        weChatPaySwitchView.infoView.visibility = View.GONE

        unionPaySwitchView.titleView.text = getString(R.string.TXT_Order_Filter_Yed_UnionPay)
        unionPaySwitchView.subTitleView.visibility = View.GONE
        unionPaySwitchView.isHiddenLineView = true
        unionPaySwitchView.infoView.visibility = View.GONE

        // Every emission overwrites all four checked states, so each switch ends up showing the
        // form's value rather than the user's last tap.
        viewModel.updateFormLiveData.observe(this, Observer { model ->
            aliPayCNSwitchView.toggleSwitchView.isChecked = model.isActiveAliPay
            aliPayHKSwitchView.toggleSwitchView.isChecked = model.isActiveAliPayHK
            weChatPaySwitchView.toggleSwitchView.isChecked = model.isActiveWeChatPay
            unionPaySwitchView.toggleSwitchView.isChecked = model.isActiveUnionPay
        })

        viewModel.loadingStatus.observe(this, Observer { type ->
            type?.apply {
                when (type) {
                    is OutputProtocolType.Loading -> {
                        showLoading()
                    }
                    is OutputProtocolType.Failure -> {
                        hideLoading()

                        // A failure with no message hides loading without showing a dialog.
                        type.throwable.message?.apply {
                            showMessageDialog(this)
                        }
                    }
                    is OutputProtocolType.Success,
                    OutputProtocolType.SuccessRefresh -> {
                        hideLoading()
                    }
                    else -> {}
                }
            }
        })
    }

    private fun initEvent() {
        aliPayCNSwitchView.toggleSwitchView.setOnClickListener {
            // isChecked is read as the state after the tap: true means the user turned the method
            // on.
            if (aliPayCNSwitchView.toggleSwitchView.isChecked) {
                viewModel.onOpenMethod("11")
            } else {
                // Turning a method off is not immediate; the same code string goes to
                // onCloseMethod once the dialog answers.
                showWarningDialog("11", R.string.TXT_STORE_turn_off_Alipay_option)
            }
        }
        aliPayHKSwitchView.toggleSwitchView.setOnClickListener {
            if (aliPayHKSwitchView.toggleSwitchView.isChecked) {
                viewModel.onOpenMethod("12")
            } else {
                // The Alipay HK switch reuses the Alipay warning text.
                showWarningDialog("12", R.string.TXT_STORE_turn_off_Alipay_option)
            }
        }
        weChatPaySwitchView.toggleSwitchView.setOnClickListener {
            if (weChatPaySwitchView.toggleSwitchView.isChecked) {
                viewModel.onOpenMethod("23")
            } else {
                showWarningDialog("23", R.string.TXT_Store_Turn_Off_Yed_WeChat_Pay_Option)
            }
        }
        unionPaySwitchView.toggleSwitchView.setOnClickListener {
            if (unionPaySwitchView.toggleSwitchView.isChecked) {
                viewModel.onOpenMethod("24")
            } else {
                showWarningDialog("24", R.string.TXT_Store_Turn_Off_Yed_UnionPay_Option)
            }
        }
    }

    private fun showWarningDialog(paymentType: String, @StringRes messageId: Int) {
        // onCloseMethod gets the dialog result whether the user confirmed or cancelled.
        showConfirmDialog(getString(messageId)) { confirm ->
            viewModel.onCloseMethod(paymentType, confirm)
        }
    }
}
