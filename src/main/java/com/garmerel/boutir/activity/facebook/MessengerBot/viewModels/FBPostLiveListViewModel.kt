/*
 * Backs a paged, selectable list of Facebook media entries, filtered by a scheduled or posted
 * status. Each page is fetched through RxServiceFactory with a cursor and merged into
 * mediaDataSource. Entries whose sourceId is also in selectedMediaDataSource get isSelected set,
 * which keeps the two lists in step. The selection starts from the repository's
 * editMediaSourceData, and setupEditMediaSource writes the final choice, or a select-all flag with
 * an empty list, back to that repository.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.MessengerBotActionType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditBotMediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessegerMediaDataStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFacebookMediaDataSources
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

class FBPostLiveListViewModel(val objectType: MessengerMediaDataType, val facebookMessengerCreateRepository: FacebookMessengerCreateRepository) : BaseViewModel() {

    // 狀態列表, 目前支持已排程和已貼出兩個狀態
    private val mediaDataStatusTypeDataSource = listOf(MessegerMediaDataStatusType.seheduled, MessegerMediaDataStatusType.posted)

    // 所有媒體資料
    val mediaDataSource: LiveData<List<MediaSourceModel>> get() = _mediaDataSource
    /**
     * Copies made with toMutableList share the same model objects, so setting isSelected on an
     * entry changes it everywhere it is referenced.
     */
    private val _mediaDataSource = MutableLiveData<List<MediaSourceModel>>()

    // 最後選擇的媒體資料
    val selectedMediaDataSource: LiveData<List<MediaSourceModel>> get() = _selectedMediaDataSource
    private val _selectedMediaDataSource = MutableLiveData<List<MediaSourceModel>>()

    // 當前選擇的狀態類型
    private val selectMediaDataStatusTypeSubject = MutableLiveData<MessegerMediaDataStatusType?>()

    /**
     * An empty cursor requests the first page; after each response it holds the token that
     * getMediaDataSources(false) sends for the next page.
     */
    var cursor = ""
    var isRefresh = true
        private set
    /**
     * This is false while a request is in flight, and afterwards it is true only if the response
     * left a non-empty cursor.
     */
    var hasMoreData = true
        private set


    init {
        // The list starts on the scheduled filter.
        selectMediaDataStatusTypeSubject.value = mediaDataStatusTypeDataSource.first()
        facebookMessengerCreateRepository.editMediaSourceData?.editMediaSourceData?.let { data ->
            _selectedMediaDataSource.value = data
        }

        // 如果原來有已選數據，則拿來顯示
        _selectedMediaDataSource.value = facebookMessengerCreateRepository.editMediaSourceData?.editMediaSourceData ?: listOf()
    }

    // 選擇狀態
    fun selectMediaStatusType(index: Int) {
        // An index past the end is ignored and triggers no reload.
        if (index < mediaDataStatusTypeDataSource.size) {
            selectMediaDataStatusTypeSubject.value = mediaDataStatusTypeDataSource[index]
            getMediaDataSources()
        }
    }

    // 根據當前狀態開始讀取Facebook媒體資料數據
    fun getMediaDataSources(isReload: Boolean = true) {
        isRefresh = isReload
        if (isReload) {
            cursor = ""
        }
        // This blocks further paging until onNext decides whether another page exists.
        hasMoreData = false

        // Any other value, including null, requests posted data.
        val isScheduled = selectMediaDataStatusTypeSubject.value == MessegerMediaDataStatusType.seheduled

        // A reload clears the earlier subscriptions so that a stale page cannot be merged after
        // the new one.
        if (isRefresh) {
            disposables.clear()
        }

        // When isReload is false, the kept cursor fetches the page after the last loaded one.
        val s = RxServiceFactory.shared.getFacebookMediaDataSources(objectType, cursor, isScheduled)
                .doOnSubscribe {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.message?.let { message ->
                                if (AppUtils.shared.isDebug()) {
                                    Log.d(FBPostLiveListViewModel::class.java.simpleName, "加載FacebookPostLiveListResponse 異常 -> $message")
                                }
                            }

                            loadingStatus.postValue(OutputProtocolType.Failure(it))
                        },
                        onNext = {
                            it.result?.cursor?.let { newCursor ->
                                cursor = newCursor
                            }
                            hasMoreData = cursor.isNotEmpty()

                            var dataValue = _mediaDataSource.value?.toMutableList() ?: mutableListOf()
                            var selectedDataValue = _selectedMediaDataSource.value?.toMutableList() ?: mutableListOf()
                            if (isReload) {
                                // A reload keeps only the page just received, and selection flags
                                // are then reapplied to it.
                                dataValue.clear()
                            }

                            it.result?.data()?.let { v ->
                                dataValue.addAll(v)
                            }

                            // 選取已選的資料
                            if (selectedDataValue.isNotEmpty()) {
                                // For example, if "a" is selected and the new page contains
                                // sourceId "a", that entry is shown selected. Flags are only set
                                // here, never cleared.
                                selectedDataValue.forEach { selectedData ->
                                    dataValue.find { data -> selectedData.sourceId == data.sourceId }?.isSelected = true
                                }
                            }

                            _mediaDataSource.postValue(dataValue)
                            loadingStatus.postValue(OutputProtocolType.Success)
                        }
                )

        // Adding the subscription lets a later reload clear it.
        disposables += s
    }

    // 移除選項
    fun didRemoveItem(index: Int) {
        var selectedDataValue = _selectedMediaDataSource.value?.toMutableList() ?: mutableListOf()
        // The index refers to the selected list, not the full list, and must be in range.
        val removedItem = selectedDataValue.removeAt(index)

        _selectedMediaDataSource.value = selectedDataValue

        var dataValue = _mediaDataSource.value?.toMutableList() ?: mutableListOf()
        // The entry with the same sourceId in the full list is unflagged so that its row appears
        // unselected.
        dataValue.find { data -> removedItem.sourceId == data.sourceId }?.isSelected = false
        _mediaDataSource.value = dataValue
    }

    // 選擇或取消選擇項目
    fun didTapChangeItem(index: Int) {
        var dataValue = _mediaDataSource.value?.toMutableList() ?: mutableListOf()
        var selectedDataValue = _selectedMediaDataSource.value?.toMutableList() ?: mutableListOf()

        // A tap outside the loaded list is ignored.
        if (index < dataValue.size) {
            val media = dataValue[index]
            // The flag is flipped first and is reverted below if the limit is hit.
            media.isSelected = !media.isSelected

            // 最多選30個數據
            if (media.isSelected && selectedDataValue.size >= 30) {
                media.isSelected = false
                loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(100)))
                return
            } else {
                _mediaDataSource.postValue(dataValue)
            }

            // Selecting an entry whose sourceId is already present adds nothing, and deselecting
            // removes the entry that has the matching sourceId.
            if (media.isSelected && selectedDataValue.none { it.sourceId == media.sourceId }) {
                selectedDataValue.add(media)
            } else {
                selectedDataValue.find { it.sourceId == media.sourceId }?.let {
                    selectedDataValue.remove(it)
                }
            }

            _selectedMediaDataSource.postValue(selectedDataValue)
        }
    }

    // 選擇媒體數據來源
    fun setupEditMediaSource(isSelectedAll: Boolean = false) {
        // Select-all is stored as a flag, and the explicit selection is emptied.
        facebookMessengerCreateRepository.isSelectAll = isSelectedAll

        val data = facebookMessengerCreateRepository.editMediaSourceData ?: EditBotMediaSourceModel()

        if (isSelectedAll) {
            _selectedMediaDataSource.value = mutableListOf()
            var dataValue = _mediaDataSource.value?.toMutableList() ?: mutableListOf()

            // The apply call mutates the existing entries in place, so every loaded row is
            // unflagged.
            dataValue = dataValue.map { it.apply { isSelected = false } }.toMutableList()

            _mediaDataSource.postValue(dataValue)
        }

        // The init block always assigns a list, so the selected value is non-null here.
        val editMediaSourceData = if (isSelectedAll) mutableListOf() else selectedMediaDataSource.value!!.toMutableList()
        data.editMediaSourceData = editMediaSourceData
        facebookMessengerCreateRepository.confirmEditMediaSourceData(data)
    }

    // 重置数据
    fun resetData() {
        // The repository is told whether the bot is being created rather than edited.
        facebookMessengerCreateRepository.resetData(facebookMessengerCreateRepository.settingBotType == MessengerBotActionType.Create)
    }

}
