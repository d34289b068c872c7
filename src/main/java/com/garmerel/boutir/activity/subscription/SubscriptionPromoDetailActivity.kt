/*
 * Shows a subscription promo's plan name, description and bulleted feature list from a serialized
 * intent extra, then lets the user redeem or abandon it. Confirming calls DataRepository to use
 * the promo by id, keeps the page open with an error dialog on failure, and leaves through
 * finishPage(true) on success. Giving up, by button or back key, first asks for confirmation.
 * finishPage either jumps to the home page in registration mode or finishes with an optional
 * sticky EventBus refresh event.
 */
package com.garmerel.boutir.activity.subscription

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.NavigationManager
import com.garmerel.boutir.model.SubscriptionPromoData
import org.greenrobot.eventbus.EventBus

class SubscriptionPromoDetailActivity : BaseActivity() {

    lateinit var promoData: SubscriptionPromoData
    var isRegMode = false


    /*
     * on create
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_promo_detail)


        // The non-null cast throws if the extra is missing or has another type, so callers must
        // always supply promoData.
        promoData = intent.getSerializableExtra("promoData") as SubscriptionPromoData
        isRegMode = intent.getBooleanExtra("isRegMode", false)

        findViewById<TextView>(R.id.nameTextView).text = promoData.plan.displayName
        findViewById<TextView>(R.id.descTextView).text = promoData.plan.displayDesc
        promoData.features.forEach {
            val textView = LayoutInflater.from(this).inflate(R.layout.view_plan_feature, null) as TextView
            // Each feature becomes one row prefixed with a bullet, for example "• Free shipping".
            // An empty features list leaves featuresBaseView with no rows.
            textView.text = "\u2022 ${it.title}"
            // Rows are appended in list order to the same container.
            findViewById<LinearLayout>(R.id.featuresBaseView).addView(textView)
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { confirm() }
        findViewById<TextView>(R.id.tv_giveup).setOnClickListener { giveup() }
    }

    /*
     * on click
     */
    fun confirm() {
        showLoading()
        DataRepository.shared.useSubscriptionPromoCode(promoData.id) { error ->

            hideLoading()
            // On failure the loading dialog is already hidden. The early return keeps the user on
            // this page to retry, so finishPage is reached only when error is null.
            error?.let {
                showMessageDialog(it.localizedMessage)
                return@useSubscriptionPromoCode
            }

            finishPage(true)
        }
    }

    fun giveup() = showGiveupAlert()

    /**
     * Back never closes the page directly. It goes through the same confirmation as the give-up
     * button.
     */
    override fun onBackPressed() = showGiveupAlert()


    private fun showGiveupAlert() {
        // Only confirming this dialog leaves the page, and it calls finishPage without the refresh
        // flag, so no plan-update event is posted.
        showConfirmDialog(
                getString(R.string.TXT_PROMO_Use_Back_Trial),
                false,
                View.OnClickListener { finishPage() }
        )
    }

    private fun finishPage(isPushRefreshPlan: Boolean = false) {
        // In registration mode the user is sent home whatever isPushRefreshPlan is, so no event is
        // posted and finish is not called here.
        if (isRegMode) {
            NavigationManager.shared.goHomePage(me())
        } else {
            // The event is sticky, so a subscriber that registers after this activity finishes
            // still receives the plan update.
            if (isPushRefreshPlan) EventBus.getDefault().postSticky(EventConstantForStore.PlanUpdateReferralCodeState(isPushRefreshPlan))
            finish()
        }
    }

}
