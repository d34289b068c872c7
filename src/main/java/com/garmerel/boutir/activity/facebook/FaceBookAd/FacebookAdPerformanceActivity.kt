/*
 * Shows Facebook ad performance across three tabs, along with a credit balance, a reminder banner,
 * an account-error banner and an export action. onBindView runs initCommon before initEvent.
 * initCommon builds the ViewPager and its tab mediator first, then subscribes to the app-wide
 * ad-account and credit streams, whose emissions refresh the unread dots, the banners and the
 * balance label. facebookAdUnreadResponse is shared between the stream callback and the tab
 * builder, so either path can draw the dots. Export runs a service call on the IO dispatcher and
 * reports the returned email address, or the error message, in a dialog.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FBE.SettingFBEActivity
import com.garmerel.boutir.activity.facebook.ManagerAdAc.ConnectFBCreateAcActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.AdManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onExportFBAdsPerformance
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.FacebookUnreadModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_facebook_ad_performance.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class FacebookAdPerformanceActivity : BasicActivity() {

	/**
	 * Order matches tab positions 0 Active, 1 Scheduled and 2 Completed. The mediator indexes this
	 * list by page position, so it needs an entry for every page the adapter reports. Its size
	 * also bounds the loop in updateTabDotStatus.
	 */
	private var tabTitleList = listOf(
		R.string.TXT_Facebook_Ad_Performance_Tab_Active,
		R.string.TXT_Facebook_Ad_Performance_Tab_Scheduled,
		R.string.TXT_Facebook_Ad_Performance_Tab_Completed
	)

	/**
	 * Set by the page-change callback. It is public, so code outside this class can read which
	 * page is showing.
	 */
	var currentTabPosition = 0

	private var facebookAdPerformanceAdapter: FacebookAdPerformanceAdapter? = null

	/**
	 * Latest unread flags from the ad-account stream. While it is null, neither the tab builder
	 * nor updateTabDotStatus changes any dot, and each dot keeps its layout default.
	 */
	private var facebookAdUnreadResponse: FacebookUnreadModel? = null

	/**
	 * Held in a field so this one callback instance is the one setViewPager registers on the
	 * pager.
	 */
	private val fbAdViewPagerPageChangeCallback: ViewPager2.OnPageChangeCallback =
		object : ViewPager2.OnPageChangeCallback() {

			override fun onPageSelected(position: Int) {
				currentTabPosition = position

				if (AppUtils.shared.isDebug()) {
					Log.i(javaClass.simpleName, "onPageSelected $position")
				}
			}
		}

	override fun setLayout() = R.layout.activity_facebook_ad_performance

	override fun onBindView(savedInstanceState: Bundle?) {
		initCommon()
		initEvent()
	}

	private fun initCommon() {
		needBackButton = true

		// right item
		rightItem.visibility = View.GONE

		// The header action icon is repurposed as the export button, and its click handler is
		// wired in initEvent.
		actionIconView.visibility = View.VISIBLE
		actionIconView.setImageResource(R.drawable.as_btn_hdr_export)

		// tab
		setViewPager()

		App.me.rxAdAccountInfo
			.subscribeBy(
				onError = {
					if (AppUtils.shared.isDebug()) {
						Log.i(FacebookAdPerformanceActivity::class.java.simpleName, "讀取Ad Account 信息錯誤 -> $it")
					}
				},
				onNext = {
					it.value?.adUnReadsModel?.let { facebookAdUnReadsModel ->
						facebookAdUnreadResponse = facebookAdUnReadsModel
						updateTabDotStatus()
					}

					if (FinishActivityManager.shared.currentActivity() == this@FacebookAdPerformanceActivity) {
						if (!it.value?.reminderStr.isNullOrEmpty()) {
							topMessageContainer.setHidden(false)
							// The !! relies on the isNullOrEmpty check just above.
							topMessageContainer.setText(it.value!!.reminderStr)
						} else {
							topMessageContainer.setHidden(true)
						}

						if (!it.value?.accountError.isNullOrEmpty()) {
							topErrorView.setHidden(false)
							topErrorView.message.text = it.value!!.accountError
						} else {
							topErrorView.setHidden(true)
						}
					}
				}
			).addTo()

		App.me.rxAccountCreditModel
			.subscribeBy(
				onError = {
					if (AppUtils.shared.isDebug()) {
						Log.i(FacebookAdPerformanceActivity::class.java.simpleName, "讀取 Account Credit 失敗")
					}
				},
				onNext = {
					val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
					balanceLabel.text = "$currency$ 0.00"

					it.value?.apply {
						creditModel?.apply {
							balanceLabel.text = "$currency$ ${this.amount.getFormattedPrice()}"
						}
					}
				}
			).addTo()
	}

	private fun initEvent() {
		actionIconView.setOnShakeProofClickListener {
			showExportHintDialog()
		}.addTo()

		topMessageContainer.rightIconView.setOnShakeProofClickListener {
			topMessageContainer.onHiddenWithAnimator()
		}.addTo()

		topUpButton.setOnShakeProofClickListener {
			// Passes the identifier of performanceListFB, while toHandleAccountError passes the
			// enum name under its keys.
			startActivity<TopUpCreditActivity>("TopUpCreditActivityKey" to FBESettingEnterPageType.performanceListFB.identifier)
		}.addTo()

		// Keeps title colours in step with selection, green for the selected tab and dim green for
		// the others. Reselection changes nothing.
		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab?) {
				if (tab?.customView != null) {
					tab.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(
						ColorUtils.shared.getColor(this@FacebookAdPerformanceActivity, R.color.COLOR_Green_183)
					)
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {
				if (tab?.customView != null) {
					tab.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(
						ColorUtils.shared.getColor(this@FacebookAdPerformanceActivity, R.color.COLOR_Dim_Green_Tab)
					)
				}
			}

			override fun onTabReselected(tab: TabLayout.Tab?) {

			}

		})

		topErrorView.doneButton.setOnShakeProofClickListener {
			toHandleAccountError()
		}.addTo()
	}

	private fun showExportHintDialog() {
		// Export starts only when the dialog callback receives true.
		showConfirmDialog("", getString(R.string.TXT_Promotion_Ads_Performance_Export_Hint), R.string.TXT_ORDER_export, R.string.TXT_APP_Cancel) {
			if (it) {
				onExportPerformance()
			}
		}
	}

	private fun onExportPerformance() {
		lifecycleScope.launch {
			// The service returns a pair. A non-null second element is thrown so the catch block
			// handles it; otherwise the pair is re-emitted unchanged. An error with a null message
			// hides the loading indicator but shows no dialog.
			flow {
				val pair = RxServiceFactory.shared.onExportFBAdsPerformance()
				pair.second?.let {
					throw it
				}
				emit(Pair(pair.first, pair.second))
			}
				.flowOn(Dispatchers.IO)
				.onStart { showLoading() }
				.catch { e ->
					hideLoading()
					if (e.message != null) {
						showMessageDialog(e.message!!)
					}
				}
				.collect {
					hideLoading()
					val message = getString(R.string.TXT_Promotion_Ads_Performance_Export_Success)
					// The first element is asserted non-null and replaces the email_address
					// placeholder in the success text.
					showMessageDialog(message.inject(hashMapOf("email_address" to it.first!!)))
				}
		}
	}

	private fun setViewPager() {
		facebookAdPerformanceAdapter = FacebookAdPerformanceAdapter(this@FacebookAdPerformanceActivity)
		fbAdViewPager.adapter = facebookAdPerformanceAdapter
		fbAdViewPager.registerOnPageChangeCallback(fbAdViewPagerPageChangeCallback)
		// Swiping is disabled, so pages change only through tab taps.
		fbAdViewPager.isUserInputEnabled = false

		linkTablayoutWithViewPager()
	}

	private fun linkTablayoutWithViewPager() {
		// Builds each tab's custom view. Position 0 starts green to match the pager's initial
		// page. Unread dots come from the cached flags only if they have already arrived.
		TabLayoutMediator(tabLayout, fbAdViewPager) { tab, position ->
			tab.setCustomView(R.layout.tab_facebook_ad_performance)
			tab.customView?.findViewById<TextView>(R.id.tabTitle)?.text = getString(tabTitleList[position])
			tab.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(
				if (position == 0) ColorUtils.shared.getColor(
					this,
					R.color.COLOR_Green_183
				) else ColorUtils.shared.getColor(this, R.color.COLOR_Dim_Green_Tab)
			)
			facebookAdUnreadResponse?.apply {
				tab.customView?.findViewById<ImageView>(R.id.unreadIndicator)?.visibility = when (position) {
					0 -> {
						if (this.ongoing) View.VISIBLE else View.INVISIBLE
					}
					1 -> {
						if (this.scheduled) View.VISIBLE else View.INVISIBLE
					}
					2 -> {
						if (this.finished) View.VISIBLE else View.INVISIBLE
					}
					else -> {
						View.INVISIBLE
					}
				}
			}
		}.attach()
	}

	private fun updateTabDotStatus() {
		facebookAdUnreadResponse?.apply {
			// Walks indices 0 to 2 of the title list. A tab not yet created gives a null from
			// getTabAt and is skipped.
			tabTitleList.forEachIndexed { index, _ ->
				tabLayout.getTabAt(index)?.customView?.findViewById<ImageView>(R.id.unreadIndicator)?.visibility = when (index) {
					0 -> {
						if (this.ongoing) View.VISIBLE else View.INVISIBLE
					}
					1 -> {
						if (this.scheduled) View.VISIBLE else View.INVISIBLE
					}
					2 -> {
						if (this.finished) View.VISIBLE else View.INVISIBLE
					}
					else -> {
						View.INVISIBLE
					}
				}
			}
		}
	}

	/**
	 * Opens the Facebook setup, or the reauthorization page when the ad account needs it
	 */
	private fun toHandleAccountError() {
		// When the account is set up and needs no reauthorization, the tap does nothing.
		if (AdManager.shared.hasBeenSet) {
			if (AdManager.shared.isNeedsReauthorize) {
				startActivity<ConnectFBCreateAcActivity>("ConnectFBCreateAcActivityKey" to FBESettingEnterPageType.performanceListFB.name)
			}
		} else {
			startActivity<SettingFBEActivity>("SettingEnterPageTypeKey" to FBESettingEnterPageType.performanceListFB.name)
		}
	}
}
