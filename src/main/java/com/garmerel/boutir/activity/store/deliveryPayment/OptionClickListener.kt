package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View

internal class OptionClickListener(
    private val option: List<Pair<Any?, View>>,
    private val activity: DomesticMailingBasicActivity
) :
    Function1<View, Unit> {
    /**
     * Ignores the clicked view and always forwards the option list captured at construction.
     */
    override fun invoke(view: View) {
        activity.toSetDetailActivity(option)
    }
}
