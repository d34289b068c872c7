/*
 * Loads the available payment options, marks the one whose name matches the option passed in, and
 * lets the user move the selection by index. selectOptionSubject starts at 0 and is subscribed in
 * init, so selectOption(0) runs right away on the io scheduler and does nothing while dataSource
 * is still empty. isNeedToSave records whether the chosen item differs from the passed-in option.
 */
package com.garmerel.boutir.activity.viewmodels

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getPaymentOptions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class CouponPaymentOptionViewModel(val option: CouponPaymentOptionCellModel): BaseViewModel() {
    val dataSource = BehaviorSubject.createDefault<List<CouponPaymentOptionCellModel>>(listOf())
    /**
     * Pushing an index here, or calling selectOption directly, moves the selection.
     */
    val selectOptionSubject = BehaviorSubject.createDefault(0)
    private val selectedOption = option

    init {
        getPaymentOptions(option)
        selectOptionSubject.subscribeOn(Schedulers.io())
            .subscribeBy(
                onNext = {
                    selectOption(it)
                }
            )
    }

    // user behavior
    fun selectOption(index: Int) {
        val data = dataSource.value.orEmpty().toMutableList()
        if (data.isEmpty()) {
            return
        }
        // Compares the chosen item with the option given to the constructor using equals.
        isNeedToSave = data[index] != selectedOption
        val optionList = data.map {
            // map returns the same objects, so their isSelected flags are changed in place,
            // including in the list dataSource already holds.
            it.isSelected = false
            it
        }
        // index must be within the loaded list. An out-of-range index throws.
        optionList[index].isSelected = true
        dataSource.onNext(optionList)
    }

    // getter/ setter
    var isNeedToSave: Boolean = false

    // utils
    private fun getPaymentOptions(selectedOption: CouponPaymentOptionCellModel) {
        // Loading is posted on subscribe, and Success or Failure follows from the response.
        RxServiceFactory.shared.getPaymentOptions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }
            .subscribeBy(
                onNext = {
                    loadingStatus.postValue(OutputProtocolType.Success)
                    val optionList = it.results.orEmpty()
                        .map { item ->
                            if (item.name == selectedOption.name) {
                                // Matching is by name only. copy leaves the response item itself
                                // unchanged.
                                item.copy(isSelected = true)
                            } else {
                                item
                            }
                        }
                    dataSource.onNext(optionList)
                },
                onError = { error ->
                    loadingStatus.postValue(OutputProtocolType.Failure(error))
                }
            )
    }


}
