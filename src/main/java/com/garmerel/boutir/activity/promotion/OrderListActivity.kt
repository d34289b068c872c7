/*
 * Lists the orders placed with one promo code, which arrives in EXTRA_PROMOTE_CODE. Setup puts the
 * code in bold in the toolbar subtitle and configures a ListViewManager with CouponOrderCell and
 * gray backgrounds. The orders are reloaded on every onResume and on each swipe-to-refresh. A
 * successful load replaces all cells with the results; a failed stream or a response carrying a
 * throwable shows a message dialog instead.
 */
package com.garmerel.boutir.activity.promotion

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.manager.ListViewManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCouponOrders
import com.garmerel.boutir.widget.cells.CouponOrderCell
import com.garmerel.boutir.widget.theme.ThemeToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class OrderListActivity : BasicActivity() {
    override fun setLayout(): Int? {
        return R.layout.activity_order_list
    }

    private var promoCode: String? = null

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
    }

    private fun initCommon() {
        needBackButton = true

        promoCode = intent.getStringExtra(EXTRA_PROMOTE_CODE)

        val prefix = getString(R.string.TXT_PROMOTION_Promo_Code)
        // The bold span starts at prefix.length, so it covers the space and the code; with a
        // 5-character prefix and code "AB12", the text is 10 characters and characters 5 to 10 are
        // bold.
        val codeSpannableString = SpannableStringBuilder("$prefix $promoCode").apply {
            setSpan(StyleSpan(Typeface.BOLD), prefix.length, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        findViewById<ThemeToolbar>(R.id.newToolbar).setSubtitle(codeSpannableString)

        // getCouponOrders and the refresh listener dereference this with !!, so it has to be
        // assigned before either runs.
        listViewManager = ListViewManager(findViewById(R.id.listLayout))
        findViewById<View>(R.id.listLayout).setBackgroundColor(ContextCompat.getColor(this@OrderListActivity, R.color.COLOR_Bg_Gray))
        listViewManager!!.cellClassList.add(CouponOrderCell())
        listViewManager!!.preferredBackgroundColor = R.color.COLOR_Bg_Gray
        listViewManager!!.preferredBackgroundColorWhenEmpty = R.color.COLOR_Bg_Gray

        listViewManager!!.listSwipeLayout.apply {
            setColorSchemeResources(R.color.COLOR_Theme_Green)
            setOnRefreshListener {
                // The refresh indicator is cleared only when a successful response is rendered.
                listViewManager!!.listSwipeLayout.setRefreshing(true)
                getCouponOrders()
            }
        }
    }

    private var listViewManager: ListViewManager? = null

    override fun onResume() {
        super.onResume()
        getCouponOrders()
    }

    private fun getCouponOrders() {
        // Without a promo code, no request is made and the list stays as it is.
        val promoCode = promoCode ?: return
        RxServiceFactory.shared.getCouponOrders(promoCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .subscribeBy(onError = {
                hideLoading()
                it.message?.let { message ->
                    showMessageDialog(message)
                }
            }, onNext = {
                if (it.throwable != null) {
                    // The response can carry a throwable instead of failing the stream; in that
                    // case the existing cells are left untouched.
                    showMessageDialog(it.throwable.message)
                } else {
                    // Clearing before adding makes each reload replace the list rather than append
                    // duplicates.
                    listViewManager!!.allCells.clear()
                    listViewManager!!.listSwipeLayout.isRefreshing = false
                    it.results.forEach { order ->
                        listViewManager!!.addCell(order, CouponOrderCell::class.java)
                    }
                    // The adapter is notified once, after all result cells are added.
                    listViewManager!!.notifyDataSetChanged()
                }
                hideLoading()
            })
            .addTo()
    }

    companion object {
        const val EXTRA_PROMOTE_CODE = "EXTRA_PROMOTE_CODE"
    }
}
