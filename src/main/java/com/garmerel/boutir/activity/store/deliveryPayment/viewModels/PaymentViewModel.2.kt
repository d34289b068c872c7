package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onDeleteAtomePayment
import com.garmerel.boutir.manager.rx.onDeleteTapNGOOption
import com.garmerel.boutir.manager.rx.onSetYedPayment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class PaymentViewModel : ViewModel() {


  fun onRemoveAtomePayment() {
    viewModelScope.launch {
      flow {
        val response = RxServiceFactory.shared.onDeleteAtomePayment()
        // Rethrowing turns a failed response into a Failure status through catch and skips the
        // account update.
        response.throwable?.let {
          throw it
        }
        emit(response.result)
      }.flatMapConcat {
        flow {
          val account = App.me.account
          account?.atome = false
          emit(account)
        }
      }.flowOn(Dispatchers.IO).onStart {
        loadingStatus.postValue(OutputProtocolType.Loading)
      }.catch { error ->
        loadingStatus.postValue(OutputProtocolType.Failure(error))
      }.collect {
        onUpdateAccountInfo(it)
        loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
        // A sticky event also reaches subscribers that register after it was posted.
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Atome))
      }
    }
  }


  fun onRemoveTapNGOOption(){
    viewModelScope.launch {
      flow {
        val response = RxServiceFactory.shared.onDeleteTapNGOOption()
        // the second element carries the request error, if any
        if (response.second != null) {
          throw response.second!!
        }
        emit(response.first)
      }.onStart {
        loadingStatus.postValue(OutputProtocolType.Loading)
      }.catch { error ->
        loadingStatus.postValue(OutputProtocolType.Failure(error))
      }.collect {
        val account = App.me.account
        // If there is no account, the reset is skipped and null is passed on.
        account?.tapNGOUserModel = null
        onUpdateAccountInfo(account)
        loadingStatus.postValue(OutputProtocolType.Success)
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Tapngo))
      }
    }

  }
  fun onRemoveYedPayment(){
    viewModelScope.launch {
      flow<Any?> {
        val map = hashMapOf(
                "active" to false)
        val response = RxServiceFactory.shared.onSetYedPayment(map)
        response.throwable?.let {
          throw it
        }
        emit(response.result)
      }.
      flowOn(Dispatchers.IO).
      onStart { onRemoveYedPaymentStart() }.
      catch { onRemoveYedPaymentFail(it) }.
      collect { onRemoveYedPaymentSuccess() }
    }

  }

  private fun onRemoveYedPaymentStart()
  {
    loadingStatus.postValue(OutputProtocolType.Loading)
  }


  /**
   * These fields are cleared only after the request returned without a throwable.
   */
  private fun onRemoveYedPaymentSuccess(){
    App.me.account?.ynd = false
    App.me.account?.yapBizMcc = ""
    App.me.account?.yapBizName = ""
    App.me.account?.ynb = false

    loadingStatus.postValue(OutputProtocolType.Success)
    EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.YED))
  }
  private fun onRemoveYedPaymentFail(error: Throwable)
  {
    loadingStatus.postValue(OutputProtocolType.Failure(error))
  }
}
