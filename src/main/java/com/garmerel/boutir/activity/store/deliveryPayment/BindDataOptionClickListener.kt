/*
 * Click handler that opens the detail screen for the option list it was built with.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View

class BindDataOptionClickListener(val option: List<Any>,
                                  val activity: DomesticPickUpBasicActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        // The list is passed unchanged, with no check for an empty list.
        activity.toSetDetailActivity(option)
    }

}
