/*
 * Lets a store edit a Stripe expiry day count, prefilled from the account's stripeIDRExpiryDays or
 * 3. Each text change compares the field with that starting value, updates the isNeedToSave flag
 * and sets the save item's opacity. Back navigation from the toolbar or the system reads the flag:
 * it either finishes at once or asks to save first. Saving checks for a positive integer, sends it
 * on the IO dispatcher, reloads the store detail into the account and posts a sticky update event
 * before finishing.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onSettingStripeExpiryDay
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class StripeExpiryDaySettingActivity : BasicActivity() {

    /**
     * Starts false and becomes true whenever the field text differs from originDay; confirmBack
     * reads its latest value.
     */
    private val isNeedToSave = BehaviorSubject.createDefault(false)

    /**
     * Read once when the activity is constructed, so later account changes do not move this
     * baseline.
     */
    private val originDay = App.me.account?.stripeIDRExpiryDays ?: 3

    override fun setLayout(): Int {
        return R.layout.activity_stripe_expiry_day_setting
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextInputEditText>(R.id.expiryDayView).setText("$originDay")
    }

    private fun initEvent() {
        addTo(findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(StripeExpiryDaySettingActivity::class.java.simpleName, "不處理錯誤")
                    }
                },
                onNext = {
                    confirmBack()
                }
            ))

        addTo(findViewById<ThemeTextInputEditText>(R.id.expiryDayView).textChanges()
            .map { "$it" }
            .map {
                // Compares raw strings, so "03" counts as a change even though it parses to 3.
                it != "$originDay"
            }.subscribeBy(
                onError = {
                    if(AppUtils.shared.isDebug()) {
                        Log.i(StripeExpiryDaySettingActivity::class.java.simpleName, "不處理錯誤")
                    }
                },
                onNext = {
                    isNeedToSave.onNext(it)
                    findViewById<ThemeTextView>(R.id.rightItem).alpha = if (it) 1f else 0.23f
                }
            ))
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            callService()
        })
    }

    private fun confirmBack() {
        // Declining the dialog does nothing, so the user stays on the screen; confirming saves,
        // and the screen finishes only if the save succeeds.
        if(isNeedToSave.value == true) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), touchCancel = true) { confirm ->
                if(confirm) {
                    callService()
                }
            }
        } else {
            finish()
        }
    }

    private fun callService() {
        val strDay = findViewById<ThemeTextInputEditText>(R.id.expiryDayView).text.toString()
        // Blank or non-numeric input becomes 0 and fails the check below, while " 5 " trims and
        // parses to 5.
        val day = strDay.trim().toIntOrNull() ?: 0
        if (day <= 0) {
            showMessageDialog(R.string.TXT_Store_Payment_ExpiryDate_Vlidate_Error)
            return
        }
        showLoading()
        lifecycleScope.launch {
            // Only the error component is used; a non-null error stops the flow before the store
            // detail is reloaded.
            val (_, error) = withContext(Dispatchers.IO) {
                RxServiceFactory.shared.onSettingStripeExpiryDay(day)
            }
            if (error != null) {
                hideLoading()
                showMessageDialog(error.message)
                return@launch
            }
            // Reloads the store detail so onUpdateAccountInfo receives the account data fetched
            // after the new day count was sent.
            val (account) = withContext(Dispatchers.IO) {
                RxServiceFactory.shared.getStoreDetailNew()
            }
            onUpdateAccountInfo(account)
            // Sticky, so a screen that subscribes after this one finishes still receives the
            // StripeIDR update.
            EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.StripeIDR))
            hideLoading()
            finish()
        }
    }
}
