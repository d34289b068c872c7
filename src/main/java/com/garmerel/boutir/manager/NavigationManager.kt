/*
 * Opens app screens: goHomePage replaces the task with the home screen, and
 * goSubscriptionPromoDetailActivity opens the promo detail screen with its data as extras.
 */
package com.garmerel.boutir.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.subscription.SubscriptionPromoDetailActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionPromoData
import org.jetbrains.anko.startActivity

class NavigationManager {

    companion object {
        var shared: NavigationManager =
                NavigationManager()
    }

    fun goHomePage(activity: Activity) {
        val intent = Intent(activity, HomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so the home screen becomes the only
        // activity; finish() also closes the caller.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        if (App.me.account != null) {
            // "toInbox" is forwarded only when the current intent requested it and the account's
            // hasUnreadMsg is exactly "1".
            if (App.me.account!!.hasUnreadMsg != null && activity.intent.extras != null && activity.intent.extras!!.getBoolean("toInbox") && App.me.account!!.hasUnreadMsg == "1") {
                intent.putExtra("toInbox", true)
            }
        }
        activity.startActivity(intent)
        activity.finish()
    }

    fun goSubscriptionPromoDetailActivity(context: Context, promoData: SubscriptionPromoData, isRegMode: Boolean) {
        context.startActivity<SubscriptionPromoDetailActivity>("promoData" to promoData, "isRegMode" to isRegMode)
    }

}
