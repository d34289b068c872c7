/*
 * Shows the user's coupons as one sectioned list: a header with the remaining quota, the active
 * coupons, a second header, then the inactive coupons, with a placeholder cell when either group
 * is empty. The list is rebuilt from the coupon service on each resume and on pull-to-refresh.
 * Each successful load also stores the quota and the total coupon count in fields. Those fields
 * decide whether the create button opens the editor, are passed to the coupon detail screen, and
 * are posted on the event bus when the user leaves with back.
 */
package com.garmerel.boutir.activity.promotion

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.manager.ListViewManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCoupons
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.cells.CouponCell
import com.garmerel.boutir.widget.cells.CouponTitleCell
import com.garmerel.boutir.widget.cells.NoCouponCell
import com.garmerel.boutir.widget.theme.ThemeSwipeRefreshLayout
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class PromotionListNewActivity : BasicActivity() {

    /**
     * Set only by a successful load and 0 until then, so tapping create before coupons arrive
     * shows the upgrade dialog.
     */
    private var quotaRemaining: Int = 0
    /**
     * Sum of active and inactive coupons from the last successful load; it is only read when
     * posting on back.
     */
    private var totalCouponCount: Int = 0

    override fun setLayout(): Int? = R.layout.activity_promotion_list

    private lateinit var listViewManager: ListViewManager

    override fun onBindView(savedInstanceState: Bundle?) {
        initialize()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets edits made on the coupon screens show up when the user
        // returns here.
        getCoupons()
    }

    override fun onBackPressed() {
        // The toolbar's back click also calls this method, so both ways out post the counts. Keys
        // are "quotaRemaining" and "totalCouponCount", holding the values from the last successful
        // load.
        LiveEventBus.get("UpdateCouponCount", HashMap::class.java)
            .post(hashMapOf("quotaRemaining" to quotaRemaining, "totalCouponCount" to totalCouponCount))
        super.onBackPressed()
    }

    private fun initialize() {
        needBackButton = true
        // Must run before initEvent, which assigns this manager's eventListener; onBindView keeps
        // that order.
        listViewManager = ListViewManager(findViewById(R.id.listView))
        findViewById<RelativeLayout>(R.id.listContainerLayout).setBackgroundResource(R.color.COLOR_Bg_Gray)
        // These three cell types are the ones getCoupons pairs with its data below.
        listViewManager.cellClassList.add(CouponTitleCell())
        listViewManager.cellClassList.add(CouponCell())
        listViewManager.cellClassList.add(NoCouponCell())
        listViewManager.preferredBackgroundColor = R.color.COLOR_Bg_Gray
        listViewManager.preferredBackgroundColorWhenEmpty = R.color.COLOR_Bg_Gray
        listViewManager.listSwipeLayout.setColorSchemeResources(R.color.COLOR_Theme_Green)
    }

    private fun initEvent() {
        findViewById<ThemeToolbar>(R.id.newToolbar)
            .navigationClicks()
            .subscribeBy(onError = {
                if (AppUtils.shared.isDebug())
                    Log.i(this::class.java.simpleName, "點擊返回按鈕異常 -> $it")
            }, onNext = {
                onBackPressed()
            })

        findViewById<ThemeSwipeRefreshLayout>(R.id.listSwipeLayout)
            .setOnRefreshListener {
                getCoupons()
            }

        listViewManager.eventListener = object : ListViewManager.EventListener() {
            override fun onCellEvent(view: View, data: Any, action: String, extra: Bundle) {
                super.onCellEvent(view, data, action, extra)
                // Only "Coupon_info" is handled. The tapped coupon is sent as a Gson JSON string,
                // with Edit mode and the current quota.
                if(action.equals("Coupon_info", ignoreCase = true)) {
                    val coupon = data as Coupon
                    val json = Gson().toJson(coupon)
                    val intent = Intent(this@PromotionListNewActivity, CouponCodeInfoActivity::class.java)
                    intent.putExtra("mode", CouponCodeInfoActivity.Mode.Edit)
                    intent.putExtra("coupon", json)
                    intent.putExtra("quota", quotaRemaining)
                    startActivity(intent)
                }
            }
        }

        findViewById<LinearLayout>(R.id.createCouponCodeView)
            .setOnShakeProofClickListener {
                // A new coupon may be created only while quota is above zero; otherwise the
                // upgrade prompt appears.
                if (quotaRemaining > 0) {
                    startActivity<CouponCodeInfoActivity>(
                        Pair("mode", CouponCodeInfoActivity.Mode.Create),
                        "quota" to quotaRemaining)
                } else {
                    showUpgradeYourPlanDialog()
                }
            }.addTo()
    }

    private fun getCoupons() {
        lifecycleScope.launch {
            flow {
                // Returns a pair of data and error. A non-null error is rethrown so the catch step
                // below handles it. The data holds remaining quota, active coupons and inactive
                // coupons; missing parts default to 0 or empty lists.
                val result = RxServiceFactory.shared.getCoupons(1000)
                if (result.second != null) throw result.second!!

                val allCells = mutableListOf<Pair<Any, Class<*>>>()

                val remaining = result.first?.first ?: 0
                // The header cell takes the quota as its data; the second header below gets -1
                // instead.
                allCells.add(Pair(remaining, CouponTitleCell::class.java))

                val activeCoupons = result.first?.second ?: listOf()
                if (activeCoupons.isNotEmpty()) {
                    for (coupon in activeCoupons) {
                        // isInvalidation is set on each coupon object itself: false for the active
                        // group, true for the inactive one.
                        coupon.isInvalidation = false
                        allCells.add(Pair(coupon, CouponCell::class.java))
                    }
                } else {
                    allCells.add(Pair(getString(R.string.TXT_PROMOTION_No_Active_Coupon), NoCouponCell::class.java))
                }

                allCells.add(Pair(-1, CouponTitleCell::class.java))

                val inactiveCoupons = result.first?.third ?: listOf()
                if (inactiveCoupons.isNotEmpty()) {
                    for (coupon in inactiveCoupons) {
                        coupon.isInvalidation = true
                        allCells.add(Pair(coupon, CouponCell::class.java))
                    }
                } else {
                    allCells.add(Pair(getString(R.string.TXT_PROMOTION_No_Invalid_Coupon), NoCouponCell::class.java))
                }

                // Placeholders are not counted: 3 active and no inactive coupons give a total of
                // 3, while the list holds six cells.
                val total = activeCoupons.count() + inactiveCoupons.count()

                emit(Triple(remaining, allCells, total))
            }.flowOn(Dispatchers.IO)
                .onStart { showLoading() }
                .catch { throwable ->
                    hideLoading()
                    // The message dialog appears only when the error has a message. The list and
                    // both fields keep their earlier values.
                    throwable.message?.let { showMessageDialog(it) }
            }.collect {
                // Clearing first makes each refresh replace the list instead of appending to it.
                listViewManager.allCells.clear()

                quotaRemaining = it.first
                totalCouponCount = it.third

                it.second.forEach { pair ->
                    listViewManager.addCell(pair.first, pair.second)
                }
                listViewManager.listSwipeLayout.isRefreshing = false

                // Called once, after every cell is added.
                listViewManager.notifyDataSetChanged()

                hideLoading()
            }
        }
    }

    private fun showUpgradeYourPlanDialog() {
        val message = getString(R.string.TXT_POMOTION_More_Coupon_Msg)
        showConfirmDialog(
            "",
            message,
            R.string.TXT_PROMOTION_Learn_More,
            R.string.TXT_APP_Later) {
            // The tracking event fires for either button. Only the true choice opens the
            // subscription page and finishes this screen, so that path skips the back-press post.
            setTrackEvent("Promotion_tap_upgarde", "Promotion_tap_upgarde")
            if (it) {
                startActivity<SubscriptionWebActivity>()
                finish()
            }
        }
    }
}
