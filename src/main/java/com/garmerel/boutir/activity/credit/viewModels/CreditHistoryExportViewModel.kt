/*
 * Builds a two-section choice list for exporting credit history (categories, then day ranges) and
 * sends the chosen filters as an export request. loadExportCategories fetches the categories on
 * the IO dispatcher and turns them into sections with the first item of each preselected. It
 * publishes them through exportDataSource and reports progress through loadingStatus. onChangeData
 * changes the selection inside those sections and remembers the chosen category or date, which
 * onConfirmExport turns into request parameters. onChangeData needs loadExportCategories to have
 * delivered a list first.
 */
package com.garmerel.boutir.activity.credit.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryFilterModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryTab
import com.garmerel.boutir.activity.people.models.StatusModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCreditFilterCategories
import com.garmerel.boutir.manager.rx.onExportCreditHistory
import com.garmerel.boutir.utils.LanguageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class CreditHistoryExportViewModel: BaseViewModel() {

    /**
     * Both choices are set to defaults by onHandleResult, replaced by onChangeData and read only
     * by onConfirmExport.
     */
    private var selectedCategory: CreditHistoryFilterModel? = null
    private var selectedDate: CreditHistoryTab? = null

    private val _exportDataSource = MutableLiveData<List<CreditHistoryExportSectionModel>>()
    val exportDataSource: LiveData<List<CreditHistoryExportSectionModel>> = _exportDataSource

    fun loadExportCategories() {
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.getCreditFilterCategories(
                    lang = LanguageUtil.appLanguageType.identifier
                )
                // Throwing here skips emit and sends the response error to catch, which reports
                // Failure.
                response.throwable?.let { throw it }
                val data = response.onHandleResult()
                emit(data)
            }.flowOn(Dispatchers.IO)
                .onStart {
                    loadingStatus.value = OutputProtocolType.Loading
                }.catch {
                    loadingStatus.value = OutputProtocolType.Failure(it)
                }.collect {
                    _exportDataSource.value = it
                    loadingStatus.value = OutputProtocolType.Success
                }
        }
    }

    fun onChangeData(source: Any) {

        // The force unwrap throws if no section list has been published yet.
        val dataSource = _exportDataSource.value!!

        when (source) {
            is StatusModel -> {
                if (source.isSelected) {
                    // Picking an item that is already selected changes nothing and does not
                    // republish the list.
                    return
                }

                // The number is the section index and matches the order onHandleResult adds
                // sections: 0 for categories, 1 for day ranges; any other obj gives -1.
                val pair = when (source.obj) {
                    is CreditHistoryFilterModel -> {
                        0 to (source.obj as CreditHistoryFilterModel)
                    }
                    is CreditHistoryTab -> {
                        1 to (source.obj as CreditHistoryTab)
                    }
                    else -> -1 to null
                }

                pair.apply {
                    if (first == 0) {
                        selectedCategory = second as? CreditHistoryFilterModel
                    } else if (first == 1) {
                        selectedDate = second as? CreditHistoryTab
                    }
                }

                // Selection is exclusive within one section, for example picking the seven tab
                // marks only items whose type equals its name and clears the rest.
                with(dataSource[pair.first].items) {
                    forEach {
                        it.isSelected = (it.type == source.type)
                    }
                }

                // The items were changed in place, so the same list is set again to notify
                // observers.
                _exportDataSource.value = dataSource
            }
        }
    }

    fun onConfirmExport() {

        // After a successful load both values hold defaults, so this returns only when no load has
        // completed.
        if (selectedCategory == null && selectedDate == null) {
            return
        }

        val params = hashMapOf<String, Any>()
        selectedCategory?.run {
            params["category"] = category
        }
        // Each bound of the interval is nullable and goes into the parameters only when present.
        selectedDate?.getDayToTimeInterval()?.let { (startTime, endTime) ->
            startTime?.let { time ->
                params["start_time"] = time
            }
            endTime?.let { time ->
                params["end_time"] = time
            }
        }

        viewModelScope.launch {
            flow {
                val result = RxServiceFactory.shared.onExportCreditHistory(params)
                // The pair carries the export text first and an optional error second; a present
                // error goes to catch.
                result.second?.let { throw it }
                // An empty result is shown as a dash placeholder
                val data = if (result.first.isEmpty()) " - " else result.first
                emit(data)
            }.flowOn(Dispatchers.IO)
                .onStart {
                    loadingStatus.value = OutputProtocolType.Loading
                }.catch {
                    loadingStatus.value = OutputProtocolType.Failure(it)
                }.collect {
                    // SuccessResult passes the export text, or the dash placeholder, on to
                    // observers.
                    loadingStatus.value = OutputProtocolType.SuccessResult(it)
                }
        }
    }

    /**
     * Adds the category section before the day section, which fixes the indexes onChangeData
     * relies on, and also sets both default choices.
     */
    private fun DataRepository.ListResponse<CreditHistoryFilterModel>.onHandleResult(): List<CreditHistoryExportSectionModel> {

        return ArrayList<CreditHistoryExportSectionModel>().apply {
            "category_header".let { key ->
                val filterItems = results.filter {
                    it.exportable
                }.map {
                    StatusModel(type = it.category, displayName = it.displayName, obj = it)
                }
                // With no exportable category, first() throws, and because this runs inside the
                // flow, catch turns that into Failure.
                filterItems.first().isSelected = true
                add(CreditHistoryExportSectionModel(header = key, items = filterItems))

                selectedCategory = (filterItems.first().obj as? CreditHistoryFilterModel)
            }

            "day_header".let { key ->
                val dayItems = arrayListOf<CreditHistoryTab>(
                    CreditHistoryTab.all,
                    CreditHistoryTab.oneDay,
                    CreditHistoryTab.seven,
                    CreditHistoryTab.twentyEight
                ).map {
                    // The tab name becomes the type that onChangeData compares; the shown label is
                    // the tab index as text.
                    StatusModel(type = it.name, displayName = it.index.toString(), obj = it)
                }
                dayItems.first().isSelected = true
                add(CreditHistoryExportSectionModel(header = key, items = dayItems))

                selectedDate = (dayItems.first().obj as? CreditHistoryTab)
            }
        }
    }

}
