/*
 * Callback for a new-feature prompt. A positive answer opens the subscription web screen from the
 * activity given at construction, and a negative one does nothing.
 */
package com.garmerel.boutir.activity.store

import android.app.Activity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import org.jetbrains.anko.startActivity

internal class HomePageFragmentNewFeatureCallback(private val activity: Activity) : (Boolean) -> Unit {

    override fun invoke(isOk: Boolean) {
        if (isOk) {
            activity.startActivity<SubscriptionWebActivity>()
        }
    }
}
