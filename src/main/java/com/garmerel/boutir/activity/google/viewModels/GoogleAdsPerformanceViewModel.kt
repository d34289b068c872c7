/*
 * Loads a paged list of Google ads, filtered by the selected tab, into one LiveData model.
 * onLoadData with isRefresh true clears the cursor and replaces the list; with false it sends the
 * saved cursor and appends the next page. hasNextPage is cleared when each request starts and set
 * again from the response, so it stays false while a load is running or after a failure.
 * onRefreshItem swaps an updated ad into the current list by key.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getGoogleAds

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class GoogleAdsPerformanceViewModel: BaseViewModel() {

  /**
   * Tab index: 1 maps to scheduled, 2 maps to finished and any other value maps to ongoing.
   */
  var position = 0

  val googleAdListLiveData = MutableLiveData<GoogleAdListFormModel>()

  private var cursor: String = ""
  var hasNextPage: Boolean = true
    private set

  /**
   * True before the first page and after a refresh resets the cursor; it is also true when the
   * server returns an empty cursor.
   */
  fun isRefresh() = cursor.isEmpty()

  fun onLoadData(isRefresh: Boolean = true) {
    // Cancels any request still running, so a stale page cannot be merged after a new load starts.
    disposables.clear()
    if (isRefresh) {
      cursor = ""
    }
    hasNextPage = false
    // Example: the second page on tab 2 sends hits as pageLoadSize, the cursor saved from the
    // first response and the finished identifier.
    val jsonInput = hashMapOf(
      "hits" to pageLoadSize.toString(),
      "cursor" to cursor,
      "filter" to getFilter(),
    )
    disposables += RxServiceFactory.shared.getGoogleAds(jsonInput)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = {
          loadingStatus.postValue(OutputProtocolType.Failure(it))
        },
        onNext = {
          if (it.throwable != null) {
            loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
          } else {
            // The same model object is changed and posted again; isRefresh tells the observer
            // whether to replace the list or append to it.
            val currentModel = googleAdListLiveData.value ?: GoogleAdListFormModel()
            when(isRefresh) {
              true -> {
                currentModel.googleAdList.clear()
                currentModel.isRefresh = true
              }
              false -> {
                currentModel.isRefresh = false
              }
            }
            // With a null result, the cursor and hasNextPage keep their pre-request values, so
            // hasNextPage stays false.
            it.result?.let { data ->
              cursor = data.cursor
              currentModel.googleAdList.addAll(data.adModels)
              hasNextPage = data.hasMore
            }
            googleAdListLiveData.postValue(currentModel)
            loadingStatus.postValue(OutputProtocolType.Success)
          }
        }
      )
  }

  private fun getFilter(): String {
    return when(position) {
      1 -> ViewCampaignType.scheduled.identifier
      2 -> ViewCampaignType.finished.identifier
      else -> ViewCampaignType.ongoing.identifier
    }
  }

  /**
   * Only the first ad with the same key is replaced. With no match, the list is posted again
   * unchanged, and before the first load nothing is posted.
   */
  fun onRefreshItem(performanceAdModel: PerformanceAdModel) {
    googleAdListLiveData.value?.let { listModel ->
      var targetIndex = -1
      listModel.googleAdList.forEachIndexed { index, model ->
        // keep the first matching item
        if (targetIndex == -1 && model.key == performanceAdModel.key) {
          targetIndex = index
        }
      }
      if (targetIndex > -1) {
        listModel.googleAdList[targetIndex] = performanceAdModel
      }
      googleAdListLiveData.postValue(listModel)
    }
  }
}
