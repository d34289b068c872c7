/*
 * Loads, refreshes and acts on one ad identified by adKey, and pushes the results to LiveData that
 * the screen observes. Each Rx action subscribes on the io scheduler and posts Loading when
 * subscribed. Both a stream error and an error returned inside the result become Failure. The
 * detail LiveData is created by getGoogleAdDetail, which must run before reloadData or
 * onChangeAdContent, since both touch it. Stopping an ad reloads the detail, removing it posts
 * SuccessAndBack, and export runs as a coroutine flow that reports through loadingStatus.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getGoogleAdAllProducts
import com.garmerel.boutir.manager.rx.getGoogleAdDetail
import com.garmerel.boutir.manager.rx.onExportGAdsItemMetrics
import com.garmerel.boutir.manager.rx.onRemoveAd
import com.garmerel.boutir.manager.rx.onStopAd

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class GoogleAdDetailViewModel(private val adKey: String) : BaseViewModel() {

    /**
     * Set to true after a successful stop or remove and never reset here, so once set it stays
     * true for this view model's life.
     */
    var isRefreshListPage: Boolean = false
    /**
     * Assigned only in getGoogleAdDetail; reloadData posts to it, so reaching reloadData before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var detailFormLiveData: MutableLiveData<PerformanceAdModel>
    val onStopAdLiveData = MutableLiveData<OutputProtocolType>()
    val onRemoveAdLiveData = MutableLiveData<OutputProtocolType>()
    val changeAdContentLiveData = MutableLiveData<PerformanceAdModel>()

    // Creates the detail live data on first access and starts loading it
    fun getGoogleAdDetail(): MutableLiveData<PerformanceAdModel> {
        // Repeat calls return the same instance without fetching again, so observers survive
        // re-subscription.
        if (!this::detailFormLiveData.isInitialized) {
            detailFormLiveData = MutableLiveData<PerformanceAdModel>()
            reloadData()
        }
        return detailFormLiveData
    }

    fun reloadData() {
        disposables += RxServiceFactory.shared.getGoogleAdDetail(adKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.throwable != null) {
                        // The wrapper carries its own throwable, so a call that completes normally
                        // can still end in Failure.
                        loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
                    } else {
                        // A null result skips the post but still reports Success below, leaving
                        // any earlier detail in place.
                        it.result?.let {
                            detailFormLiveData.postValue(it)
                            // Opening an unread ad refreshes the account's ad info
                            if (it.unread) {
                                App.me.onUpdateAdInfo()
                            }
                        }
                        loadingStatus.postValue(OutputProtocolType.Success)
                    }
                }
            )
    }

    fun onStopAd() {
        disposables += RxServiceFactory.shared.onStopAd(adKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onStopAdLiveData.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    onStopAdLiveData.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.second != null) {
                        // The pair's second slot holds the error; the first slot is not read for a
                        // stop.
                        onStopAdLiveData.postValue(OutputProtocolType.Failure(it.second!!))
                    } else {
                        isRefreshListPage = true
                        // No success value goes to onStopAdLiveData, so it keeps Loading; the
                        // outcome shows through reloadData's loadingStatus and the fresh detail.
                        reloadData()
                    }
                }
            )
    }

    fun onRemoveAd() {
        disposables += RxServiceFactory.shared.onRemoveAd(adKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRemoveAdLiveData.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    onRemoveAdLiveData.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.second != null) {
                        onRemoveAdLiveData.postValue(OutputProtocolType.Failure(it.second!!))
                    } else {
                        isRefreshListPage = true
                        // Unlike stop, nothing is reloaded, since the screen is expected to close
                        // on SuccessAndBack.
                        onRemoveAdLiveData.postValue(OutputProtocolType.SuccessAndBack)
                    }
                }
            )
    }

    fun onChangeAdContent() {
        disposables += RxServiceFactory.shared.getGoogleAdAllProducts(adKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.second != null) {
                        loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                    } else {
                        // Assumes the detail has already loaded, because value is null until the
                        // first post is delivered.
                        val model = detailFormLiveData.value!!
                        // Changes the same model object that detailFormLiveData holds; if
                        // googleAdItemModels is null, nothing is set but the model is still
                        // posted.
                        model.googleAdItemModels?.items = it.first
                        changeAdContentLiveData.postValue(model)
                        loadingStatus.postValue(OutputProtocolType.Success)
                    }
                }
            )
    }

    fun onExportAdDetail() {
        viewModelScope.launch {
            flow {
                // Runs on Dispatchers.IO because of flowOn below; a non-null second is thrown so
                // that catch turns it into Failure.
                val result = RxServiceFactory.shared.onExportGAdsItemMetrics(adKey)
                result.second?.let {
                    throw it
                }
                emit(result.first)
            }
            .flowOn(Dispatchers.IO)
            .onStart {
                // onStart, catch and collect run in viewModelScope on the main thread, so value is
                // set directly instead of posted.
                loadingStatus.value = OutputProtocolType.Loading
            }
            .catch {
                loadingStatus.value = OutputProtocolType.Failure(it)
            }
            .collect {
                // The exported payload travels inside SuccessResult for the observer to use.
                loadingStatus.value = OutputProtocolType.SuccessResult(it)
            }
        }
    }
}
