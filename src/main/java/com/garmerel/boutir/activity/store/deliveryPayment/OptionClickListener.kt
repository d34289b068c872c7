/*
 * Click handler that ignores the clicked view and passes the shipping option list it was built
 * with to the activity's toSetDetailActivity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel

internal class OptionClickListener(
    private val option: List<BaseShippingOptionModel>,
    private val activity: DomesticMailingBasicActivity
) :
    Function1<View, Unit> {
    override fun invoke(view: View) {
        activity.toSetDetailActivity(option)
    }
}
