/*
 * Keeps a form model in sync with the app-wide account stream and saves new Atome credentials. The
 * init block subscribes to App.me.rxAccount and publishes a form model whenever an account carries
 * both Atome fields. onSaveAtomeInfo first sets the payment credentials, then reloads store
 * detail. It reports progress through loadingStatus and passes the reloaded result to
 * onUpdateAccountInfo.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onSetAtomePayment
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class AtomeSettingViewModel : BaseViewModel() {

    private val _atomeFormModelLiveData = MutableLiveData<AtomeSettingFormModel>()
    val atomeFormModelLiveData: LiveData<AtomeSettingFormModel> = _atomeFormModelLiveData

    init {
        val rxAccount: Observable<OptionalModel<Account?>> = App.me.rxAccount
        // The subscription is added to disposables, and stream errors are only logged, in debug
        // builds.
        disposables += rxAccount.subscribeBy(onError = {
            if (AppUtils.shared.isDebug()) {
                Log.i(AtomeSettingViewModel::class.java.simpleName, "監聽用戶數據異常 -> $it")
            }
        }) {
            val activeCode = it.value?.atomeUsername
            val password = it.value?.atomePassword
            // If either field is null, the form keeps its previous value rather than being
            // cleared.
            if (activeCode != null && password != null) {
                _atomeFormModelLiveData.value = AtomeSettingFormModel(activeCode = activeCode, password = password)
            }
        }
    }

    fun onSaveAtomeInfo(activeCode: String, password: String) {
        viewModelScope.launch {
            flow {
                // flowOn below moves this call and the store-detail reload onto the IO dispatcher.
                emit(RxServiceFactory.shared.onSetAtomePayment(activeCode, password))
            }.flatMapConcat {
                // onSetAtomePayment 回傳 Pair，second 不為空時表示失敗，直接拋出該錯誤。
                if (it.second != null) throw it.second!!
                // flatMapConcat makes the reload start only after the save has returned without an
                // error.
                flow {
                    emit(RxServiceFactory.shared.getStoreDetailNew().first)
                }
            }.flowOn(Dispatchers.IO).onStart {
                // onStart runs before either request, so Loading is posted first.
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.catch {
                // This catches the rethrown save error and any failure from the reload; collect is
                // then skipped, so Success is never posted.
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            }.collect {
                // Only the first element of the store-detail result is forwarded here.
                onUpdateAccountInfo(it)
                loadingStatus.postValue(OutputProtocolType.Success)
            }
        }
    }
}
