/*
 * Fetches Instagram info through App.me and reports each stage as an ApiResult in one LiveData:
 * the callback flag picks loading or loaded, emitted values become success, failures become error.
 */
package com.garmerel.boutir.activity.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

class HomeViewModel : BaseViewModel() {

    private val _instagramInfoLiveData = MutableLiveData<ApiResult<Boolean>>()
    /**
     * Same object, cast read-only so observers cannot set values.
     */
    val instagramInfoLiveData = _instagramInfoLiveData as LiveData<ApiResult<Boolean>>

    fun loadInstagramInfo() {
        // Each call adds another subscription to disposables, all writing to the same LiveData.
        disposables += App.me.updateInstagramInfo {
            if (it) {
                _instagramInfoLiveData.value =  ApiResult.loading()
            } else {
                _instagramInfoLiveData.value =  ApiResult.loaded()
            }
        }.subscribeBy(
            onNext = {
                _instagramInfoLiveData.value = ApiResult.success(it)
            },
            onError = {
                _instagramInfoLiveData.value = ApiResult.error(it)
            }
        )
    }
}
