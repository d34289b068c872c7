/*
 * Loads a paged list of members from getMembers, filtered by the selected status, tier and minimum
 * spending, and publishes Loading, Failure and Success states through peopleLiveData. loadData
 * either restarts from an empty cursor or continues from the cursor of the last response, and that
 * response's cursor decides hasNextPage. One FormViewModel instance is mutated and re-posted for
 * every Success.
 */
package com.garmerel.boutir.activity.people.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getMembers
import com.garmerel.boutir.model.SSMCustomer

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.Serializable

class PeopleHomeViewModel : BaseViewModel() {

    /**
     * Empty requests the first page; each response replaces it with its own cursor.
     */
    private var cursor = ""
    private var formViewModel = FormViewModel()

    var selectedFilterModel = CommonFilterModel.defaultFilter(false)

    var hasNextPage = true
        private set

    var isRefresh = true
        private set

    val peopleLiveData = MutableLiveData<Resource<FormViewModel>>()

    fun loadData(isReload: Boolean = true) {
        if (isReload) {
            cursor = ""
        }
        this.isRefresh = isReload
        // Stays false until a response returns a non-empty cursor, so after an error hasNextPage
        // remains false.
        hasNextPage = false

        val statusType = selectedFilterModel.statusFilter?.statusType ?: StatusType.all
        val tierId = selectedFilterModel.selectedTier?.id ?: ""
        // Blank or non-numeric input falls back to 0.0; for example "abc" gives 0.0 and "150"
        // gives 150.0.
        val minimumSpending = selectedFilterModel.totalSpending.orEmpty().toDoubleOrNull() ?: 0.0

        disposables += RxServiceFactory.shared
            .getMembers(statusType, 1, tierId, minimumSpending, cursor)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { peopleLiveData.postValue(Resource.Loading()) }
            .subscribeBy(
                onError = {
                    peopleLiveData.value = Resource.Failure(it)
                    if (this.isRefresh) {
                        // Only a failed reload follows its Failure with an emptied Success; a
                        // failed next-page load leaves the last Success members in place.
                        formViewModel.resetData()
                        peopleLiveData.value = Resource.Success(formViewModel)
                    }
                },
                onNext = {
                    if (it.first.throwable != null) {
                        // Processing continues after this, so the Success posted below replaces
                        // this Failure as the current value.
                        peopleLiveData.value = Resource.Failure(it.first.throwable!!)
                    }
                    cursor = it.first.cursor
                    hasNextPage = cursor.isNotEmpty()
                    formViewModel.apply {
                        // Holds only the page just returned, not the members of earlier pages.
                        members = it.first.results
                        this.isReload = this@PeopleHomeViewModel.isRefresh
                        totalMemberCount = it.second
                    }
                    peopleLiveData.value = Resource.Success(formViewModel)
                }
            )
    }

    data class FormViewModel(
        var members: List<SSMCustomer> = listOf(),
        var totalMemberCount: Int = 0,
        var isReload: Boolean = false
    ) : Serializable {
        fun resetData() {
            members = listOf()
            totalMemberCount = 0
            isReload = false
        }
    }
}
