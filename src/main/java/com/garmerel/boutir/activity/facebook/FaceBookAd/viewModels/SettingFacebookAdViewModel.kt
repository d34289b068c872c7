/*
 * Builds and maintains the rows of the ad settings form and sends the finished ad, a preview
 * request or a draft to the repository. The row list is built once from the shared
 * createAdProtocol of the base class: a retarget-days or target-audience row, a budget row,
 * optional name and description rows, a product header and up to ten product rows. The update
 * methods copy or reuse the current list, patch the row of one cell type, post the list again and
 * set isUpdatePreviousData. createFromItems must run before any row update, because they read the
 * lateinit settingAdInfoModel. Budget detail and preview use RxJava subscriptions kept in
 * disposables, while ad creation and draft saving use coroutine flows in viewModelScope.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAdFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingFacebookAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.BasicCreateFacebookViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class SettingFacebookAdViewModel(private val repository: CreateFacebookAdRepository) :
    BasicCreateFacebookViewModel() {

    /**
     * Assigned only inside createFromItems, and reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settingAdInfoModel: MutableLiveData<List<SettingFacebookAdFormModel>>

    /**
     * Only this class can set it, and each row update sets it to true; nothing here resets it to
     * false.
     */
    var isUpdatePreviousData: Boolean = false
        private set

    val previewAdLiveData = MutableLiveData<Resource<String>>()

    private var _saveFacebookDraftModelSubject = MutableLiveData<ApiResult<Boolean>>()

    var saveFacebookDraftModelSubject: LiveData<ApiResult<Boolean>> = _saveFacebookDraftModelSubject

    private val _createAdLiveData = MutableLiveData<Resource<Boolean>>()
    val createAdLiveData: LiveData<Resource<Boolean>> = _createAdLiveData

    /**
     * Builds the list only on the first call, so later calls return the same LiveData instance
     * that observers already hold.
     */
    fun createFromItems(): MutableLiveData<List<SettingFacebookAdFormModel>> {
        if (!::settingAdInfoModel.isInitialized) {
            settingAdInfoModel = MutableLiveData(createItems())
            if (createAdProtocol.budget != null) {
                // The timer emits once after two seconds and then calls onUpdateBudget with no
                // argument; the subscription is added to disposables so it is disposed with them.
                disposables += Observable.timer(2, TimeUnit.SECONDS)
                    .subscribeBy(
                        onError = {
                            if (AppUtils.shared.isDebug()) {
                                Log.d(
                                    SettingFacebookAdViewModel::class.java.simpleName,
                                    "延遲2秒執行計算方法異常 -> $it"
                                )
                            }
                        },
                        onNext = {
                            onUpdateBudget()
                        }
                    )
            }
        }
        return settingAdInfoModel
    }

    fun onUpdateAudiences() {
        // The list is copied but the row objects are shared, so the assignment below changes the
        // existing row, and posting a new list instance notifies observers.
        val oldData = (settingAdInfoModel.value ?: listOf()).toMutableList()
        val index = oldData.indexOfFirst { it.formCellType == SettingAdFromCellType.targetAudience }
        // In retarget mode createItems adds no targetAudience row, so the list is posted
        // unchanged.
        if (index > -1) {
            oldData[index].targetAudience = createAdProtocol.selectedAudience
        }
        settingAdInfoModel.postValue(oldData)
        isUpdatePreviousData = true
    }

    /**
     * Does nothing for a null model. The repository result is read as a triple: display text,
     * remark text and an optional error.
     */
    fun onUpdateBudget(budgetModel: BudgetModel? = null) {
        if (budgetModel != null) {
            disposables += repository.getBudgetDetail(budgetModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .subscribeBy(
                    onError = {
                        loadingStatus.postValue(
                            OutputProtocolType.Failure(
                                it
                            )
                        )
                    },
                    onNext = {
                        if (it.third != null || it.first.isEmpty() || it.second.isEmpty()) {
                            loadingStatus.postValue(
                                OutputProtocolType.Failure(
                                    it.third ?: BTThrowable("")
                                )
                            )
                            return@subscribeBy
                        }
                        loadingStatus.postValue(OutputProtocolType.Success)
                        budgetModel.budgetDisplay = it.first
                        budgetModel.remarkDisplay = it.second
                        updateBudget(budgetModel)
                    }
                )
        }
    }

    /**
     * Clears the budget both in the form row and in createAdProtocol by passing null to
     * updateBudget.
     */
    fun reSetBudget() {
        updateBudget(null)
    }

    /**
     * Keeps the rows up to and including the product header, then appends fresh product rows.
     */
    fun onUpdateProductData() {
        val createAdProduct = createAdProtocol.adProductList
        val oldData = (settingAdInfoModel.value ?: listOf()).toMutableList()
        val index =
            oldData.indexOfFirst { it.formCellType == SettingAdFromCellType.productHeaderType }
        var newData: MutableList<SettingFacebookAdFormModel> = oldData
        // For example, with rows [audience, budget, header, p1, p2] the header is at index 2, so
        // subList(0, 3) keeps the first three rows.
        if (index > -1) {
            // 目前item大小為index+1
            newData = oldData.subList(0, index + 1)
        }
        // When the header exists, last() is that header row, so it shows the full product count.
        // With 12 products it shows 12, while only ten product rows are added below.
        newData.last().titleMessageId = createAdProduct.size
        if (createAdProduct.isNotEmpty()) {
            newData.addAll(onHandleProductData(createAdProduct))
        }
        settingAdInfoModel.postValue(newData)
        isUpdatePreviousData = true
    }

    /**
     * 更新動態在地│產品再營銷 受眾天數
     * @param day Int       天數
     */
    fun updateProductAudienceDays(day: Int) {
        // Not copied here, so the same list instance is mutated and posted again.
        val oldData = settingAdInfoModel.value ?: listOf()
        val index =
            oldData.indexOfFirst { it.formCellType == SettingAdFromCellType.reTargetAudience }
        // Without a retarget row the method returns before createAdProtocol is updated.
        if (index == -1) {
            return
        }
        oldData[index].productReTargetDays = day
        settingAdInfoModel.postValue(oldData)
        isUpdatePreviousData = true
        createAdProtocol.setProductAudienceDays(day)
    }

    fun onCreateAd(
    ) {
        val createAdFromModel = createAdProtocol.createAdFromModel
        // A null createAdFromModel makes both sides of this condition true, so it fails here; the
        // !! below therefore only sees a non-null model.
        if (createAdFromModel?.createAdType != CreateAdType.dynamicReTarget && createAdFromModel?.targetAudiences == null) {
            _createAdLiveData.value =
                Resource.Failure(
                    BTThrowable(-1001, 699)
                )
            return
        }

        // A budget is required for every ad type, including dynamic retarget.
        if (createAdFromModel!!.budget == null) {
            _createAdLiveData.value =
                Resource.Failure(
                    BTThrowable(-1002, 699)
                )
            return
        }
        // viewModelScope runs on the main thread, so onStart, catch and collect can assign .value
        // directly, while flowOn moves only the repository calls to IO.
        viewModelScope.launch {
            // Without an ad key and retarget days, the audience is created before the ad
            if (createAdFromModel.adKey == null && createAdFromModel.productAudienceDays == -1) {
                // Returning with this chain means the direct creation flow below never runs on
                // this path.
                return@launch flow {
                    emit(
                        repository.onCreateAudience(
                            createAdProtocol.selectedAudience,
                            false,
                            true
                        )
                    )
                }.flatMapConcat {
                    // The audience result pairs the created key with an optional error, and an
                    // error aborts the chain into catch.
                    if (it.second != null) {
                        throw it.second!!
                    }
                    flow {
                        // Gives the ad the new audience key before the ad is created.
                        createAdFromModel.targetAudiences?.serviceKey = it.first
                        val result = repository.onCreateAd(
                            createAdFromModel, createAdProtocol.editAdDraft?.key
                        )
                        if (result.second != null) {
                            throw result.second!!
                        }
                        emit(Resource.Success(result.first))
                    }
                }.flowOn(Dispatchers.IO)
                    .onStart {
                        _createAdLiveData.value = Resource.Loading()
                    }.catch {
                        _createAdLiveData.value = Resource.Failure(it)
                    }.collect {
                        _createAdLiveData.value = it
                    }
            }

            // Reached when an ad key exists or retarget days are set. It creates the ad directly,
            // passing the key of the draft being edited, if any.
            return@launch flow {
                val result = repository.onCreateAd(
                    createAdFromModel, createAdProtocol.editAdDraft?.key
                )
                if (result.second != null) {
                    throw result.second!!
                }
                emit(Resource.Success(result.first))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    _createAdLiveData.value = Resource.Loading()
                }.catch {
                    _createAdLiveData.value = Resource.Failure(it)
                }.collect {
                    _createAdLiveData.value = it
                }
        }
    }

    fun getPreviewUrl() {
        // Requires a non-null createAdFromModel.
        disposables += repository.onPreviewAd(createAdProtocol.createAdFromModel!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                previewAdLiveData.postValue(Resource.Loading())
            }
            .subscribeBy(
                onError = {
                    previewAdLiveData.postValue(Resource.Failure(it))
                },
                onNext = {
                    if (it.second != null) {
                        previewAdLiveData.postValue(Resource.Failure(it.second ?: error("")))
                    } else {
                        // With no error and no link, nothing is posted, so previewAdLiveData stays
                        // at Loading.
                        it.first?.also { link ->
                            previewAdLiveData.value = Resource.Success(link)
                        }
                    }
                }
            )
    }

    /**
     * Row order matters because the update methods find rows by cell type. For example, a retarget
     * ad with no name or description and three products gives six rows: retarget, budget, header
     * and three product rows.
     */
    private fun createItems(): List<SettingFacebookAdFormModel> {
        val createAdFromModel = createAdProtocol.createAdFromModel
        val itemList = mutableListOf<SettingFacebookAdFormModel>()

        if (createAdProtocol.isDynamicReTargetType) {
            itemList.add(
                SettingFacebookAdFormModel(
                    formCellType = SettingAdFromCellType.reTargetAudience,
                    productReTargetDays = createAdProtocol.productAudienceDays,
                )
            )
        } else {
            // 目標受眾item
            itemList.add(
                SettingFacebookAdFormModel(
                    formCellType = SettingAdFromCellType.targetAudience,
                    targetAudience = createAdFromModel?.targetAudiences,
                )
            )
        }

        // 預算item
        itemList.add(
            SettingFacebookAdFormModel(
                formCellType = SettingAdFromCellType.budget,
                budget = createAdFromModel?.budget,
            )
        )

        // Name and description rows appear only when those values are non-null.
        createAdFromModel?.adName?.let { name ->
            itemList.add(
                SettingFacebookAdFormModel(
                    formCellType = SettingAdFromCellType.writeAdName,
                    titleMessage = name
                )
            )
        }

        createAdFromModel?.adDesc?.let { desc ->
            itemList.add(
                SettingFacebookAdFormModel(
                    formCellType = SettingAdFromCellType.writeAdDesc,
                    titleMessage = desc
                )
            )
        }

        // 產品title item
        itemList.add(
            SettingFacebookAdFormModel(
                formCellType = SettingAdFromCellType.productHeaderType,
                titleMessageId = createAdFromModel?.adProductList?.size ?: 0
            )
        )

        //判斷後面是否有產品數據，如果有的話需要添加到清單裡面
        val productList = createAdFromModel?.adProductList
        if (!productList.isNullOrEmpty()) {
            // 如果有產品則添加item到清單
            itemList.addAll(onHandleProductData(productList))
        }

        return itemList
    }

    private fun onHandleProductData(productList: List<CreateAdProductModel>): List<SettingFacebookAdFormModel> {
        // At most ten product rows. For example, 15 products become the first ten.
        val newProductList = if (productList.size >= 10) {
            productList.subList(0, 10)
        } else {
            productList
        }
        val newItems = mutableListOf<SettingFacebookAdFormModel>()
        newProductList.onEach {
            // 產品item
            newItems.add(
                SettingFacebookAdFormModel(
                    formCellType = SettingAdFromCellType.editProduct,
                    editProduct = it
                )
            )
        }

        return newItems
    }

    /**
     * Stores the budget in createAdProtocol even when no budget row is found.
     */
    private fun updateBudget(budgetModel: BudgetModel?) {
        val oldData = (settingAdInfoModel.value ?: listOf()).toMutableList()
        val index = oldData.indexOfFirst { it.formCellType == SettingAdFromCellType.budget }
        if (index > -1) {
            oldData[index].budget = budgetModel
        }
        createAdProtocol.setBudget(budgetModel)
        settingAdInfoModel.postValue(oldData)
        isUpdatePreviousData = true
    }

    fun onSaveFacebookDraft(draftName: String) {
        // Without a model to save, nothing is emitted and the draft LiveData keeps its last value.
        if (createAdProtocol.createAdFromModel == null) return
        viewModelScope.launch {
            return@launch flow {
                val result = repository.onSaveDraft(
                    createAdModel = createAdProtocol.createAdFromModel!!,
                    draftName = draftName
                )
                if (result.second != null) {
                    throw result.second!!
                }
                emit(ApiResult.success(result.first))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    // onStart and catch emit into the flow, so collect receives loading, then
                    // either success or error.
                    emit(ApiResult.loading())
                }.catch {
                    emit(ApiResult.error(it))
                }.collect {
                    // Set on every emitted state, including loading and error, not only after a
                    // successful save.
                    createAdProtocol.isRefreshDraftList = true
                    _saveFacebookDraftModelSubject.value = it
                }
        }
    }
}
