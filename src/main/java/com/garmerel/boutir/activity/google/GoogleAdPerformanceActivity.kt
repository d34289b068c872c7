/*
 * Shows Google ad performance in three tabs (active, scheduled, completed) held in a ViewPager2,
 * with a header for account credit, an unpaid-ads reminder and a merchant-center error banner.
 * onBindView underlines the overview link, builds the pager and tabs, subscribes to the shared App
 * streams, then wires the click handlers. Account-info emissions update the tab unread dots, the
 * reminder and the error banner, while credit emissions update the balance label. The export
 * button asks for confirmation, then runs the export call on the IO dispatcher behind a loading
 * indicator and reports the outcome in a message dialog.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.google.models.MerchantCenterStatusModel
import com.garmerel.boutir.activity.google.widgets.GoogleAdErrorDialog
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onExportGAdsPerformance
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.FacebookUnreadModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_google_ad_performance.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import org.jetbrains.anko.startActivity

class GoogleAdPerformanceActivity : BasicActivity() {

    /**
     * Kept in step with the pager by the page-change callback; starts at 0, the first tab.
     */
    var currentTabPosition = 0

    /**
     * Last unread flags received; null until an emission carries them, and a later emission
     * without them keeps the previous flags.
     */
    private var googleAdUnreadResponse: FacebookUnreadModel? = null
    /**
     * Latest merchant-center status; drives the error banner and what its button opens, and is
     * cleared when an emission has none.
     */
    private var mcSateModel: MerchantCenterStatusModel? = null

    /**
     * Created in setViewPager, so nothing may read it before onBindView has run.
     */
    private lateinit var facebookAdPerformanceAdapter: GoogleAdPerformanceAdapter
    /**
     * Order sets tab order: index 0, 1 and 2 pair with the ongoing, scheduled and finished unread
     * flags in the dot logic below.
     */
    private var tabTitleList: List<Int> =
        listOf(
            R.string.TXT_Facebook_Ad_Performance_Tab_Active,
            R.string.TXT_Facebook_Ad_Performance_Tab_Scheduled,
            R.string.TXT_Facebook_Ad_Performance_Tab_Completed
        )

    override fun setLayout(): Int = R.layout.activity_google_ad_performance

    override fun onBindView(savedInstanceState: Bundle?) {
        val accountOverviewText = SpannableString(getString(R.string.TXT_Google_Ad_Account_Overview_Dialog_Title))
        // Flag 0 gives default span behavior; the span covers the whole text, so the entire link
        // is underlined.
        accountOverviewText.setSpan(UnderlineSpan(), 0, accountOverviewText.length, 0)

        accountOverView.text = accountOverviewText
        // Tabs are built before the subscriptions, so if a stream delivers a value on subscribe,
        // updateTabDotStatus already finds tabs to mark.
        setViewPager()
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // Toolbar setup: back button on, the right item removed, and the action icon repurposed as
        // the export button.
        needBackButton = true
        rightItem.setVisibility(View.GONE)
        actionIconView.setVisibility(View.VISIBLE)
        actionIconView.setImageResource(R.drawable.as_btn_hdr_export)

        addTo(
            App.me.rxGoogleAdAccountInfo.subscribeBy(
                onNext = {
                    if (it.value?.adUnReadsModel != null) {
                        // Replaced only when present, so a partial emission does not wipe dots
                        // already shown.
                        googleAdUnreadResponse = it.value?.adUnReadsModel
                        updateTabDotStatus()
                    }

                    val numUnpaidAds = it.value?.numUnpaidAds ?: 0
                    topMessageContainer.setHidden(numUnpaidAds == 0)
                    if (numUnpaidAds > 0) {
                        // A missing value counts as 0 unpaid ads and hides the banner; with 3
                        // unpaid ads the reminder text gets num replaced by "3".
                        topMessageContainer.setText(
                            getString(R.string.TXT_Top_Up_Reminder).inject(hashMapOf("num" to numUnpaidAds.toString()))
                        )
                        topMessageContainer.setHidden(false)
                    } else {
                        topMessageContainer.setHidden(true)
                    }

                    mcSateModel = it.value?.merchantCenterStatus
                    if (mcSateModel == null) {
                        topErrorView.setHidden(true)
                    } else {
                        // The banner stays hidden unless hasError is true, but its message is
                        // filled either way.
                        topErrorView.setHidden(!mcSateModel!!.hasError)
                        topErrorView.message.text = mcSateModel?.getErrorMsg()
                    }
                },
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(GoogleAdPerformanceActivity::class.java.simpleName, "讀取Ad Account 信息錯誤 -> $it")
                    }
                }
            )
        )

        // Balance is reset to zero first, so an emission without a credit model shows zero instead
        // of a stale amount; with currency HKD and a formatted amount of 12.50 the label reads
        // "HKD$ 12.50".
        addTo(
            App.me.rxAccountCreditModel.subscribeBy(
                onNext = {
                    val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                    balanceLabel.text = "$currency$ 0.00"
                    it.value?.creditModel?.let { creditModel ->
                        balanceLabel.text = "$currency$ ${creditModel.amount.getFormattedPrice()}"
                    }
                },
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(GoogleAdPerformanceActivity::class.java.simpleName, "讀取 Account Credit 失敗")
                    }
                }
            )
        )
    }

    private fun initEvent() {
        addTo(
            actionIconView.setOnShakeProofClickListener() {
                // Export only starts after the confirmation dialog is accepted.
                showExportHintDialog()
            }
        )

        addTo(topMessageContainer.rightIconView
                .setOnShakeProofClickListener {
                    // Hides the reminder with an animation; a later account-info emission can show
                    // it again.
                    topMessageContainer.onHiddenWithAnimator()
                }
        )

        addTo(

            topUpButton.setOnShakeProofClickListener {
                // Passes this page's enter type so the top-up screen knows it was opened from the
                // Google performance list.
                startActivity<TopUpCreditActivity>(
                    "TopUpCreditActivityKey" to FBESettingEnterPageType.performanceListGoogle.identifier
                )
            }
        )

        // Selected tab title turns green and the one left turns dim; the starting colors come from
        // the mediator, which makes position 0 green.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(
                    ColorUtils.shared.getColor(this@GoogleAdPerformanceActivity, R.color.COLOR_Green_183)
                )
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(
                    ColorUtils.shared.getColor(this@GoogleAdPerformanceActivity, R.color.COLOR_Dim_Green_Tab)
                )
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        addTo(
            accountOverView.setOnShakeProofClickListener {
                // Without metrics on the current account-info value the click does nothing.
                App.me.rxGoogleAdAccountInfo.value?.value?.adAccount?.metrics?.let {
                    val dialog = MaterialDialog.Builder(this)
                        .customView(R.layout.dialog_google_ad_accoount_overview, false)
                        .build()

                    dialog.apply {
                        findViewById<ThemeTextView>(R.id.clickValue).text = it.clicks.toString()
                        findViewById<ThemeTextView>(R.id.purchaseValue).text = it.conversions.toString()
                        findViewById<ThemeTextView>(R.id.purchaseAmountValue).text = it.conversionsValue.toString()
                        findViewById<ThemeTextView>(R.id.roasValue).text = it.cost.toString()
                        // The dialog has no other close control here besides this button.
                        findViewById<ThemeTextView>(R.id.doneButton).setOnClickListener { dismiss() }
                    }

                    dialog.show()
                }
            }
        )

        addTo(
            topErrorView.doneButton.setOnShakeProofClickListener {
                mcSateModel?.let {
                    // The dialog variant depends on whether the status counts as a critical issue.
                    GoogleAdErrorDialog.createDialog(this, it.isCriticalIssue())
                }
            }
        )

    }

    private fun showExportHintDialog() {
        // Empty title and touchCancel false, so the user must pick export or cancel; only a
        // confirm reaches onExportPerformance.
        showConfirmDialog(
            text = "",
            message = getString(R.string.TXT_Promotion_Ads_Performance_Export_Hint),
            positiveText = R.string.TXT_ORDER_export,
            negativeText = R.string.TXT_APP_Cancel,
            touchCancel = false
        ) { confirm ->
            if (confirm) {
                onExportPerformance()
            }
        }
    }

    private fun setViewPager() {
        facebookAdPerformanceAdapter = GoogleAdPerformanceAdapter(this)
        googleAdViewPager.setAdapter(facebookAdPerformanceAdapter)
        googleAdViewPager.registerOnPageChangeCallback(googleAdViewPagerPageChangeCallback)
        // Swiping is off, so pages change only through the tab layout.
        googleAdViewPager.isUserInputEnabled = false
        linkTabLayoutWithViewPager()
    }

    private fun linkTabLayoutWithViewPager() {
        // Runs once per tab when attach is called: inflates the custom tab view, sets its title
        // from tabTitleList and colors position 0 as selected; dots are set here only if unread
        // flags already exist.
        TabLayoutMediator(tabLayout, googleAdViewPager) { tab, position ->
            val resId = R.layout.tab_facebook_ad_performance
            tab.setCustomView(resId)
            val tabTitle = tabTitleList[position]
            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.text = getString(tabTitle)
            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(if (position == 0) ColorUtils.shared.getColor(this, R.color.COLOR_Green_183) else ColorUtils.shared.getColor(this, R.color.COLOR_Dim_Green_Tab))
            googleAdUnreadResponse?.let { googleAdUnreadResponse ->
                tab.customView?.findViewById<ImageView>(R.id.unreadIndicator)?.let { imageView ->
                    val isUnread = when (position) {
                        0 -> googleAdUnreadResponse.ongoing
                        1 -> googleAdUnreadResponse.scheduled
                        2 -> googleAdUnreadResponse.finished
                        else -> false
                    }
                    // INVISIBLE rather than GONE keeps the dot's space, so titles don't shift when
                    // it toggles.
                    imageView.visibility = if (isUnread) View.VISIBLE else View.INVISIBLE
                }
            }
        }.attach()
    }

    private val googleAdViewPagerPageChangeCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Records the page TabLayoutMediator switched to after a tab tap.
            currentTabPosition = position
            if (AppUtils.shared.isDebug()) {
                Log.i(this::class.java.simpleName, "onPageSelected $position")
            }
        }
    }

    /**
     * Same position-to-flag mapping as the mediator, reapplied to tabs that already exist whenever
     * new unread flags arrive.
     */
    private fun updateTabDotStatus() {
        googleAdUnreadResponse?.let { googleAdUnreadResponse ->
            tabTitleList.forEachIndexed { position, _ ->
                tabLayout.getTabAt(position)?.customView?.findViewById<ImageView>(R.id.unreadIndicator)?.let { imageView ->
                    val isUnread = when (position) {
                        0 -> googleAdUnreadResponse.ongoing
                        1 -> googleAdUnreadResponse.scheduled
                        2 -> googleAdUnreadResponse.finished
                        else -> false
                    }
                    imageView.visibility = if (isUnread) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    private fun onExportPerformance() {
        // lifecycleScope ties the job to the activity, so the export coroutine is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch {

            // flowOn(Dispatchers.IO) moves only this block off the main thread; onStart, catch and
            // collect run in the launching scope.
            flow {
                // The pair's first item is the email address shown on success, and its second is
                // an error, or null on success.
                val pair = RxServiceFactory.shared.onExportGAdsPerformance()
                if (pair.second != null) {
                    // Throwing sends the failure into catch, so collect never sees a failed
                    // result.
                    throw pair.second!!
                }

                emit(pair)
            }
                .flowOn(Dispatchers.IO)
                .onStart { showLoading() }
                .catch {
                    // An error without a message only hides loading and shows no dialog.
                    hideLoading()
                    it.message?.let {
                        showMessageDialog(it)
                    }
                }
                .collect {
                    hideLoading()
                    // The success text gets email_address replaced by the address returned from
                    // the export call.
                    showMessageDialog(
                            getString(R.string.TXT_Promotion_Ads_Performance_Export_Success).inject(hashMapOf("email_address" to it.first))
                    )
                }
        }
    }
}
