/*
 * Applies the Yed payment info left after removal to the app's current account, then reports a
 * refresh and announces the change through a sticky event.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.YedPayInfoModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore

import kotlinx.coroutines.flow.FlowCollector

import org.greenrobot.eventbus.EventBus

internal class RemoveYedPaymentCollector(private val viewModel: PaymentViewModel) : FlowCollector<YedPayInfoModel?> {

    override suspend fun emit(value: YedPayInfoModel?) {
        // When account is null, the safe call skips the assignment, but onUpdateAccountInfo still
        // receives null.
        val account = App.me.account
        // A null value clears the account's Yed payment model.
        account?.yedPayModel = value
        onUpdateAccountInfo(account)
        // postValue may be called from any thread.
        viewModel.loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
        // The event is sticky, so a subscriber that registers later still receives it.
        EventBus.getDefault()
            .postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Yed))
    }
}
