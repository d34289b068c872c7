/*
 * Introduces merchant center setup before it starts. A learn more link is chosen from the
 * account's language and currency. A setup button shows a reminder dialog, and confirming it marks
 * the shared create repository as setting up only the merchant center, then opens the checking
 * screen.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.widgets.GoogleMCReminderDialog
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import kotlinx.android.synthetic.main.activity_setup_merchant_center_before.*
import org.jetbrains.anko.startActivity

class SetupMerchantCenterBeforeActivity : BasicActivity() {
    override fun setLayout(): Int? {
        return R.layout.activity_setup_merchant_center_before
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true
        setupNowButton.setShapeBackground(floatArrayOf(2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f))
    }

    private fun initEvent() {
        addTo(
            learnMoreView.setOnShakeProofClickListener {
                // The first link opens only when the language is not INA and the currency is not
                // IDR. Either one, or both, picks the second link. A null account passes both
                // tests, so it gets the first link.
                if (App.me.account?.language != AppLanguageType.INA &&
                    App.me.account?.currency != CurrencyType.IDR.currencyName
                ) {
                    OpenUrlUtils.shared.openBrowser("https://link.store.example/gfreelisting")
                } else {
                    OpenUrlUtils.shared.openBrowser("https://link.store.example/JXVHPQyTljb")
                }
            }
        )

        addTo(
            setupNowButton.setOnShakeProofClickListener {
                val dialog = GoogleMCReminderDialog()
                // Falls back to HKD when there is no account or the account has no currency.
                val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                dialog.createDialog(this, currency) {
                    // The flag is set before the next screen starts, so it is already in place
                    // when that screen opens.
                    GoogleAdCreateRepository.shared.isOnlySetMC = true
                    this.startActivity<GoogleAdSetUpCheckingActivity>()
                }.show()
            }
        )
    }
}
