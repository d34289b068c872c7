/*
 * Shows a read-only summary of the linked Google ad account and its Merchant Center status, and
 * offers a product re-import. Static titles and hidden icons are set first; then each emission of
 * App.me.rxGoogleAdAccountInfo fills the row messages and stores the Merchant Center status in
 * mcSateModel. The error banner's button reads that stored status to open the error dialog. The
 * subscription and all click listeners are registered with addTo.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.models.MerchantCenterStatusModel
import com.garmerel.boutir.activity.google.widgets.AdAccountItemView
import com.garmerel.boutir.activity.google.widgets.GoogleAdErrorDialog
import com.garmerel.boutir.activity.google.widgets.TopErrorView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onReImportProduct
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.toast

class GoogleAdAccountDetailActivity : BasicActivity() {

    /**
     * Holds the latest Merchant Center status. It is null until an emission carries one, and each
     * later emission overwrites it, possibly back to null.
     */
    private var mcSateModel : MerchantCenterStatusModel? = null

    override fun setLayout(): Int = R.layout.activity_google_ad_account_detail

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {

        findViewById<ThemeBackgroundTextView>(R.id.reImportButton).setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f))

        findViewById<AdAccountItemView>(R.id.googleAccountView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.googleAccountView).title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Title)
        findViewById<AdAccountItemView>(R.id.merchantCenterView).title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Merchant_Center_Title)
        findViewById<AdAccountItemView>(R.id.merchantCenterView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.regionView).title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Location_Title)
        findViewById<AdAccountItemView>(R.id.regionView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.languageView).title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Language_Title)
        findViewById<AdAccountItemView>(R.id.languageView).isHiddenIcon = true
        // The language row gets a title but stays hidden, and no emission ever fills or shows it.
        findViewById<AdAccountItemView>(R.id.languageView).setHidden(true)
        findViewById<AdAccountItemView>(R.id.googleAdAccountView).title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Ad_Title)
        findViewById<AdAccountItemView>(R.id.googleAdAccountView).isHiddenIcon = true

        // Stream errors are only logged, and only in debug builds, so the screen keeps whatever it
        // last displayed.
        addTo(App.me.rxGoogleAdAccountInfo.subscribeBy(onError = {
            val errorMessage = "讀取 Google Ad Info 異常 -> $it"
            if (AppUtils.shared.isDebug()) Log.i(GoogleAdAccountDetailActivity::class.java.simpleName, errorMessage)
        }, onNext = {
            it.value?.adAccount?.let { adAccount ->
                findViewById<AdAccountItemView>(R.id.googleAccountView).message = App.me.account?.googleMerchantCenterUserEmail ?: ""
                // The rows are updated only when the emission has an adAccount; otherwise their
                // earlier messages stay. The email comes from App.me.account rather than the
                // emission, falling back to an empty string.
                findViewById<AdAccountItemView>(R.id.merchantCenterView).message = adAccount.merchantId
                findViewById<AdAccountItemView>(R.id.regionView).message = adAccount.country.displayName
                findViewById<AdAccountItemView>(R.id.googleAdAccountView).message = adAccount.accountId
            }
            mcSateModel = it.value?.merchantCenterStatus

            if (mcSateModel == null) {
                // With no status there is nothing to report, so the banner is hidden.
                findViewById<TopErrorView>(R.id.errorView).setHidden(true)
            } else {
                // The banner shows only when hasError is true, but its text is set either way.
                findViewById<TopErrorView>(R.id.errorView).setHidden(!mcSateModel!!.hasError)
                findViewById<TopErrorView>(R.id.errorView).message.text = mcSateModel?.getErrorMsg()
            }
        }))
    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener { finish() })
        addTo(findViewById<ThemeBackgroundTextView>(R.id.reImportButton).setOnShakeProofClickListener { onReImportProduct() })
        addTo(findViewById<TopErrorView>(R.id.errorView).doneButton.setOnShakeProofClickListener {
            // Until a status has arrived, pressing the button does nothing.
            mcSateModel?.apply {
                GoogleAdErrorDialog.createDialog(this@GoogleAdAccountDetailActivity, this.isCriticalIssue())
            }

        })
    }

    private fun onReImportProduct() {
        showLoading()
        // The coroutine runs in lifecycleScope, so it is cancelled along with the activity.
        lifecycleScope.launch {
            // The service call runs on the IO dispatcher and returns a pair. Only its second part,
            // the error, is used, and it is handled back on the caller's context.
            val (_, error) = withContext(Dispatchers.IO) { RxServiceFactory.shared.onReImportProduct() }

            if (error != null) {
                showMessageDialog(error.message)
            } else {
                toast(R.string.TXT_HomePage_FBE_Setting_Reimport_Product_Success)
            }
            // This runs after both the error branch and the success branch, so the loading
            // indicator is cleared whenever the call returns.
            hideLoading()
        }
    }
}
