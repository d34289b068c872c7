/*
 * Polls the status of a remote task and publishes each result to LiveData. Construction seeds both
 * LiveData from the shared GoogleAdCreateRepository and makes the first status check. Every result
 * that is not done schedules another check ten seconds later, and all results pass through
 * onHandleResult. When a merchantCenter task finishes, ad account creation can follow, and its
 * results enter the same loop. Each subscription works on the io scheduler, delivers on the main
 * thread and joins disposables.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.OnboardTaskModel
import com.garmerel.boutir.activity.google.tools.CheckTaskListType
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkTaskStatus
import com.garmerel.boutir.manager.rx.createGoogleAdAccount
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CheckTaskListViewModel : BaseViewModel() {

    // LiveData
    val updateTaskListLiveData = MutableLiveData<CheckListFormModel>()

    /**
     * Set just before ad account creation starts. onHandleResult copies it into the UI model,
     * stores the next result as the merchant center's ad account task, then clears it.
     */
    private var isRemoveAll : Boolean = false
    val updateTaskTypeLiveDate = MutableLiveData<CheckTaskListType>()

    // data
    val temCreateAdRepository by lazy {
        GoogleAdCreateRepository.shared
    }

    // MARK: - Init
    init {

        val model = CheckListFormModel()
        model.taskModel = temCreateAdRepository.taskModel
        updateTaskListLiveData.postValue(model)
        updateTaskTypeLiveDate.postValue(temCreateAdRepository.checkTaskType)
        onPollTask()
    }
    //create ad account
    fun onCreateAdAccount() {
        RxServiceFactory.shared.createGoogleAdAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError =  {
                    loadingStatus.postValue(OutputProtocolType.Failure(throwable = it))
                },
                onNext = {
                    this.onHandleResult(it)
                }
            )
            .let {
                disposables += it
            }
    }
    private fun onPollTask()  {

        // Without a stored task model no check is made and the polling loop never starts.
        temCreateAdRepository.taskModel?.let {
            RxServiceFactory.shared.checkTaskStatus(it.key, temCreateAdRepository.checkTaskType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(throwable = it))
                    },
                    onNext = {
                        this.onHandleResult(result = it)
                    })
                .let { disposables += it }
        }
    }
    /**
     * A response carrying a throwable reports failure and ends the loop. The UI model is updated
     * only when updateTaskListLiveData already holds a value.
     */
    private fun onHandleResult(result: DataRepository.SingleResponse<OnboardTaskModel>) {

        if(result.throwable != null) {
            loadingStatus.postValue(OutputProtocolType.Failure(throwable = result.throwable!!))
            return
        }

        // update ui
        updateTaskListLiveData.value?.let {
            it.taskModel = result.result
            it.isRemoveAll = isRemoveAll
            updateTaskListLiveData.postValue(it)
        }


        
        if(isRemoveAll) {
            temCreateAdRepository.merchantCenterModel?.adAccountTask?.task = result.result
            isRemoveAll = false
        }

        
        // next step
        when {
            result.result?.done == true -> {


                if(temCreateAdRepository.checkTaskType == CheckTaskListType.merchantCenter) {
                    temCreateAdRepository.merchantCenterModel?.merchantCenter?.accountId = result.result!!.accountId
                    temCreateAdRepository.merchantCenterModel?.merchantCenter?.userEmail = result.result!!.userEmail

                    
                    // When isOnlySetMC is true, the flow ends by posting onlySetMCToReview.
                    // Otherwise isRemoveAll is raised before the request, so its first result is
                    // treated as the new ad account task.
                    if(temCreateAdRepository.isOnlySetMC.not()) {
                        isRemoveAll = true
                        temCreateAdRepository.checkTaskType = CheckTaskListType.createAdAc
                        updateTaskTypeLiveDate.postValue(CheckTaskListType.createAdAc)
                        onCreateAdAccount()
                    }else {
                        
                        updateTaskTypeLiveDate.postValue(CheckTaskListType.onlySetMCToReview)
                    }
                }else {
                    
                    // Any other check type, such as createAdAc, ends the loop by signalling
                    // success and recording the finished task's account id as the ad account id.
                    loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                    temCreateAdRepository.merchantCenterModel?.adAccountId = result.result!!.accountId
                }
            }
            else -> {
                // poll the task status again after a delay
                temCreateAdRepository.taskModel?.key?.let { key ->
                    Observable
                        .timer(10, TimeUnit.SECONDS)
                        .flatMap {
                            RxServiceFactory.shared.checkTaskStatus(key, temCreateAdRepository.checkTaskType)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = {
                                loadingStatus.postValue(OutputProtocolType.Failure(throwable = it))
                            },
                            onNext = {
                                this.onHandleResult(result = it)
                            })
                        .let { disposables += it }
                }
            }
        }
    }
}
