/*
 * Backs a screen for editing the products of one subcategory. It loads that category's product
 * list from SubCateAddProductRepository, records selection changes and runs bulk publish,
 * unpublish, delete and remove-from-category requests. Each request runs on the io scheduler and
 * is observed on the main thread. Results go to loadingStatus and the public LiveData fields, and
 * every subscription is added to disposables from BaseViewModel. Four BehaviorSubjects hold the
 * current state, and observe() forwards them to LiveData. After a delete or remove, the reload
 * wait is stored in delayReLoadDataTime, which onDelayLoadDate reads later.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.repository.SubCateAddProductRepository
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min

class EditSubCateProductsViewModel(private val categoryModel: CategoryTreeModel, private val addProductRepository: SubCateAddProductRepository) : BaseViewModel() {
    /**
     * Seconds that onDelayLoadDate waits before fetching. It stays 0, so the timer fires at once,
     * until a delete or remove succeeds and onDelayReloadData sets it.
     */
    var delayReLoadDataTime: Long = 0

    /**
     * Holds only successful list results. A failed load leaves the last value here and reports the
     * error through loadingStatus.
     */
    val loadProducts = MutableLiveData<Resource<DataRepository.ListResponse<SubCateProductModel>>>()
    val changeProductModel = MutableLiveData<SubCateProductModel>()
    val changeItems = MutableLiveData<List<SubCateProductModel>>()
    val changeActionItemType = MutableLiveData<ActionItemType>()
    val isNeedToBackRefreshProduct = MutableLiveData<Boolean>()

    /**
     * Starts with a blank product so a new subscriber gets a value at once instead of waiting for
     * the first change.
     */
    private val changeProductModelSubject: BehaviorSubject<SubCateProductModel> = BehaviorSubject.createDefault(
        SubCateProductModel(ProductModel())
    )
    /**
     * Holds the current selection. Each successful load resets it to empty, and onChangeData
     * replaces it with the repository's list.
     */
    private val selectedItemsSubject: BehaviorSubject<List<SubCateProductModel>> = BehaviorSubject.createDefault(emptyList())
    private val changeActionItemTypeSubject: BehaviorSubject<ActionItemType> = BehaviorSubject.createDefault(ActionItemType.normal)
    private val isNeedToBackRefreshProductSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * The caller's params map is changed in place. Every item the repository emits posts Success,
     * publishes the list and clears the selection.
     */
    fun loadData(isReload: Boolean = true, isCheckAdded: Boolean = true, params: HashMap<String, String>) {
        // Overwrites any category_id the caller already put in the map.
        params["category_id"] = categoryModel.value.id

        val disposable = addProductRepository
            .getRemoteProductList(isReload, isCheckAdded, categoryModel.value, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    loadingStatus.postValue(OutputProtocolType.Success)
                    loadProducts.postValue(Resource.Success(it))
                    selectedItemsSubject.onNext(emptyList())
                },
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }
            )

        disposables.add(disposable)
    }

    /**
     * Same work as loadData, after waiting delayReLoadDataTime seconds. Observable.timer emits on
     * the computation scheduler, so the repository call inside flatMap is subscribed there.
     * subscribeOn(io) only affects subscribing to the timer.
     */
    fun onDelayLoadDate(isReload: Boolean = true, isCheckAdded: Boolean = true, params: HashMap<String, String>) {
        params["category_id"] = categoryModel.value.id

        val disposable = Observable
            .timer(delayReLoadDataTime, TimeUnit.SECONDS)
            .flatMap {
                // The repository stream is entered only after the timer emits, so a delay of 3
                // starts the fetch about three seconds after subscription.
                addProductRepository
                    .getRemoteProductList(isReload, isCheckAdded, categoryModel.value, params)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    loadingStatus.postValue(OutputProtocolType.Success)
                    loadProducts.postValue(Resource.Success(it))
                    selectedItemsSubject.onNext(emptyList())
                },
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }
            )

        disposables.add(disposable)
    }

    /**
     * The repository applies the add or delete state and returns the updated model. The selection
     * list is pushed before the model, so observers of changeItems see the new selection first.
     */
    fun onChangeData(editItemModel: SubCateProductModel) {
        //save add or delete product
        val model = addProductRepository.onChangeProductStates(editItemModel)
        // Sends the repository's own selectedProducts list, not a copy.
        selectedItemsSubject.onNext(addProductRepository.selectedProducts)
        changeProductModelSubject.onNext(model)
    }

    /**
     * Any actionName other than "publish" is reported as ActionItemType.unplish. Each result is a
     * pair whose non-null second element marks a failure, even though it arrives through onNext.
     */
    fun onPublishProducts(actionName: String = "publish") {
        val params =  HashMap<String, String>()
        params["action"] = actionName

        val disposable =
            addProductRepository
                .onModifySellingItems(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            // This only runs when the second element is non-null, so the pair's
                            // error is reported as a failure.
                            loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                        } else {
                            // The action type is posted straight to the LiveData. The unpublish
                            // path also comes here, since onUnPublishProducts calls this method.
                            loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                            if (actionName == "publish") {
                                changeActionItemType.postValue(ActionItemType.publish)
                            } else {
                                changeActionItemType.postValue(ActionItemType.unplish)
                            }
                            // Tells the previous screen to refresh its products once this one
                            // closes.
                            isNeedToBackRefreshProductSubject.onNext(true)
                        }
                    },
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    }
                )

        disposables.add(disposable)
    }

    /**
     * Sends the same request with action set to "unpublish".
     */
    fun onUnPublishProducts() {
        onPublishProducts("unpublish")
    }

    /**
     * Sends an empty params map, so the request carries no filter from this method.
     */
    fun onDeleteSellingItem() {
        val params =  HashMap<String, String>()

        val disposable =
            addProductRepository
                .onDeleteSellingItem(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                        } else {
                            // The delay is set before the success status is posted. Anything that
                            // reloads in response to SuccessRefresh then reads the new wait time.
                            onDelayReloadData()
                            loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                            changeActionItemType.postValue(ActionItemType.delete)
                            isNeedToBackRefreshProductSubject.onNext(true)
                        }
                    },
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    }
                )

        disposables.add(disposable)
    }

    fun onRemoveProductsFormCate() {
        val params =  HashMap<String, Any>()
        // The value is a list holding only this category's id, which is why the map is typed
        // HashMap<String, Any>.
        params["category_ids"] = arrayListOf(categoryModel.value.id)

        val disposable =
            addProductRepository
                .onRemoveProductsFormCategory(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                        } else {
                            // Same ordering as after a delete: set the reload delay first, then
                            // post the status.
                            onDelayReloadData()
                            loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                            changeActionItemType.postValue(ActionItemType.moveFrom)
                            isNeedToBackRefreshProductSubject.onNext(true)
                        }
                    },
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    }
                )

        disposables.add(disposable)
    }

    /**
     * Makes no request. It only reports success so the screen and the previous screen can react.
     */
    fun onAssignOtherCategories() {
        loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
        changeActionItemType.postValue(ActionItemType.addOther)
        isNeedToBackRefreshProductSubject.onNext(true)
    }

    /**
     * Clears the repository's cached lists. selectedItemsSubject is not updated here, so
     * changeItems keeps its last list until the next load or change.
     */
    fun cleanCacheData() {
        addProductRepository.addProducts.clear()
        addProductRepository.selectedProducts.clear()
    }

    private fun onDelayReloadData() {
        // Worked example: 10 selected gives 2.0, base 5.0, result 5 seconds. 7 selected gives 4.4,
        // truncated by toLong to 4. 40 selected gives 11.0, capped at 10.
        val delay = addProductRepository.selectedProductCount * 0.2// 0.2 second per selected item
        val baseDelay = 3L + delay
        val maxDelay = 10L
        delayReLoadDataTime = min(baseDelay, maxDelay.toDouble()).toLong()
    }

    /**
     * BUFFER keeps every item the subject emits, so no state change is dropped while the
     * downstream lags.
     */
    private fun changeProductModelObservable(): Flowable<SubCateProductModel> = changeProductModelSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun selectedItemCountObservable(): Flowable<List<SubCateProductModel>> = selectedItemsSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun changeActionItemTypeObservable(): Flowable<ActionItemType> = changeActionItemTypeSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun isNeedToBackRefreshProductObservable(): Flowable<Boolean> = isNeedToBackRefreshProductSubject.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Forwards each changed model to changeProductModel. Because the subject is a BehaviorSubject,
     * the current model is posted as soon as this subscribes.
     */
    private fun observableChangeItemModel() {
        val disposable = changeProductModelObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { value ->
                    changeProductModel.postValue(value)
                },
                onError = { Common.d(it.message) }
            )

        disposables.add(disposable)
    }

    /**
     * Forwards selection lists to changeItems. Errors are only logged through Common.d and end the
     * subscription.
     */
    private fun observableCSelectedItemCount() {
        val disposable = selectedItemCountObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { value ->
                    changeItems.postValue(value)
                },
                onError = { Common.d(it.message) }
            )

        disposables.add(disposable)
    }

    /**
     * Only this subject's current value is forwarded here. The action methods above post to
     * changeActionItemType directly, so they do not pass through this subject.
     */
    private fun observableChangeActionItemType() {
        val disposable = changeActionItemTypeObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { value ->
                    changeActionItemType.postValue(value)
                },
                onError = { Common.d(it.message) }
            )

        disposables.add(disposable)
    }

    /**
     * Forwards the refresh flag. It first replays the default false, then true after a successful
     * action.
     */
    private fun observableNeedToBackRefresh() {
        val disposable = isNeedToBackRefreshProductObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { value ->
                    isNeedToBackRefreshProduct.postValue(value)
                },
                onError = { Common.d(it.message) }
            )

        disposables.add(disposable)
    }

    /**
     * Call once before expecting subject changes in LiveData. Calling it again adds a second
     * subscription per subject, so each change is posted twice.
     */
    fun observe() {
        observableChangeItemModel()
        observableCSelectedItemCount()
        observableChangeActionItemType()
        observableNeedToBackRefresh()
    }
}
