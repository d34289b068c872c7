/*
 * Loads paged lists of bot instances for one media type, filtered by the selected status tab, and
 * publishes the accumulated list as an ApiResult through instanceDataSource. Selecting a tab
 * stores the status and starts a fresh load. Calling getInstanceTSources(false) then requests the
 * next page using the stored cursor and appends it to the same list. A tab must be selected before
 * any load, because the status is read with a non-null assertion.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.BotInstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getInstances
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

class MessengerBotPerformanceViewModel(private val objectType: MessengerMediaDataType): BaseViewModel() {

    // Property:
    private val instanceTabDataSource: List<BotInstanceStatusType> = listOf(
        BotInstanceStatusType.active,
        BotInstanceStatusType.inactive,
        BotInstanceStatusType.archived
    )


    // Data Source:
    private val selectIntanceTabSubject = MutableLiveData<BotInstanceStatusType>()
    val instanceDataSource = MutableLiveData<ApiResult<List<MessengerBotInstanceModel>>>()

    private var instanceDataSourceData = mutableListOf<MessengerBotInstanceModel>()
    var cursor = ""

    // Status:
    var isRefresh = true
        private set
    var hasMoreData = true
        private set

    /**
     * The index maps into the three-entry tab list: 0 is active, 1 inactive and 2 archived. Any
     * other index throws.
     */
    fun selectIntanceTabType(index: Int) {
        selectIntanceTabSubject.value = instanceTabDataSource[index]
        getInstanceTSources()
    }

    fun getInstanceTSources(isReload: Boolean = true) {
        isRefresh = isReload

        if (isReload) {
            cursor = ""
        }
        // Paging is held off while a request is in flight and is turned back on only from the
        // cursor of the response. For example, an empty cursor gives false.
        hasMoreData = false

        if (isReload) {
            instanceDataSourceData = mutableListOf()
            // Clearing cancels any earlier request still running, so a late page from the previous
            // tab or load cannot be appended to the new list.
            disposables.clear()
        }

        // Throws if selectIntanceTabType has not yet been called.
        disposables += RxServiceFactory.shared.getInstances(selectIntanceTabSubject.value!!, objectType, cursor)
            .doOnSubscribe { instanceDataSource.postValue(ApiResult.loading()) }
            .subscribeBy(
                onNext = { data ->
                    data.result?.cursor?.let { cursor = it }
                    this.hasMoreData = cursor.length > 0

                    data.result?.instances?.let {
                        // The same mutable list is posted after every page, so observers get all
                        // pages loaded so far.
                        instanceDataSourceData.addAll(it)
                    }
                    instanceDataSource.postValue(ApiResult.success(instanceDataSourceData))
                },
                onError = { error ->
                    error.message?.let { errorMessage ->
                        if (AppUtils.shared.isDebug()) Log.d(this.javaClass.simpleName, "加載InstanceResponse 異常 -> $errorMessage")
                    }
                    instanceDataSource.postValue(ApiResult.error(error))
                }
            )

    }

}
