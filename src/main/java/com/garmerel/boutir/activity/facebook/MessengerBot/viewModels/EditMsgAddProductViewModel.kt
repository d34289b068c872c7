/*
 * Drives a product-selection screen. It loads a remote product list through the repository, passes
 * selection changes on to the repository, and publishes the resulting state to the UI as LiveData.
 * Selection state (the changed model, the selected count, the all-selected flag and the
 * save-enable flag) goes into four BehaviorSubjects, and observe() bridges each one to a LiveData.
 * A BehaviorSubject replays its latest value, so state changed before observe() still reaches the
 * LiveData; each call to observe() adds another set of subscriptions to disposables.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.repository.SubCateAddProductRepository
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * When selectedProduct is non-null, it is selected each time loadData receives a list, matched by
 * itemId.
 */
class EditMsgAddProductViewModel(
    private val selectedProduct: ProductModel?,
    private val addProductRepository: SubCateAddProductRepository
): BaseViewModel() {

    /**
     * The defaults (false, false, a model wrapping a fresh ProductModel, and 0) are what observe()
     * posts first, before any selection happens.
     */
    private val isAllSelectSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val isNeedToSaveSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val changeProductModelSubject: BehaviorSubject<SubCateProductModel> = BehaviorSubject.createDefault(
        SubCateProductModel(ProductModel()))
    private val selectedItemCountSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * Besides list results, this also carries the failures of getSelectedProducts and onSave.
     */
    val loadProducts = MutableLiveData<Resource<DataRepository.ListResponse<SubCateProductModel>>>()
    val isAllSelectStatus = MutableLiveData<Boolean>()
    val isNeedToSave = MutableLiveData<Boolean>()
    val changeProductModel = MutableLiveData<SubCateProductModel>()
    val changeItemCount = MutableLiveData<Int>()
    val tabSelectedProductData = MutableLiveData<List<SubCateProductModel>>()
    val selectedProductData = MutableLiveData<SubCateProductModel>()

    fun loadData(
        isReload: Boolean = true,
        params: HashMap<String, String>) {
        // The repository call runs on the io scheduler, and results are handled on the main
        // thread.
        disposables += addProductRepository
            .getRemoteProductList(isReload, true, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadProducts.postValue(Resource.Failure(it))
                },
                onNext = {

                    if (selectedProduct != null) {
                        // The selection is applied before Success is posted, so the selection
                        // subjects already hold the preselected state when the list reaches the
                        // UI.
                        onChangeData(it.results.first { model -> model.productItem.itemId == selectedProduct.itemId })
                    }

                    loadProducts.postValue(Resource.Success(it))
                }
            )
    }

    /**
     * The repository changes the selection and returns the updated model. The count and flags are
     * read only after that call, so they reflect the new state.
     */
    fun onChangeData(editItemModel: SubCateProductModel) {
        val model = addProductRepository.onChangeProductStatesSingleSelect(editItemModel)
        // Example: if the change leaves selectedProductCount at 0, the count emits 0 and
        // isNeedToSave emits false; at 1 or more it emits true.
        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        changeProductModelSubject.onNext(model)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        isNeedToSaveSubject.onNext(
            addProductRepository.selectedProductCount > 0
        )
    }


    /**
     * Same steps as onChangeData, applied to every item at once. No model is emitted, so
     * changeProductModel does not change.
     */
    fun onChangeAllItemState(isCheck: Boolean) {
        addProductRepository.onChangeAllProductState(isCheck)
        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        isNeedToSaveSubject.onNext(
            addProductRepository.selectedProductCount > 0
        )
    }

    /**
     * Publishes the repository's full list of selected products for the selected-products tab.
     */
    fun getSelectedProducts() {
        disposables += addProductRepository
            .getSelectedProducts_2()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadProducts.postValue(Resource.Failure(it))
                },
                onNext = {
                    tabSelectedProductData.postValue(it)
                }
            )
    }

    /**
     * Reads the same selected list as getSelectedProducts, but publishes only its first element.
     */
    fun onSave() {
        disposables += addProductRepository
            .getSelectedProducts_2()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadProducts.postValue(Resource.Failure(it))
                },
                onNext = {
                    selectedProductData.postValue(it.first())
                }
            )
    }


    /// OBSERVABLE
    fun observe() {
        // Each call subscribes one LiveData to one subject, and each subscription gets the
        // subject's current value at once.
        observableIsAllSelect()
        observableIsNeedToSave()
        observableChangeItemModel()
        observableCSelectedItemCount()
    }

    /**
     * Converts the subject to a Flowable, buffering items if the consumer falls behind; the other
     * three converters work the same way.
     */
    private fun isAllSelectObservable(): Flowable<Boolean> {
        return isAllSelectSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun isNeedToSaveObservable(): Flowable<Boolean> {
        return isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun changeProductModelObservable(): Flowable<SubCateProductModel> {
        return changeProductModelSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun selectedItemCountObservable(): Flowable<Int> {
        return selectedItemCountSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observableIsAllSelect() {
        // A subject emits on whichever thread calls onNext, so subscribeOn has no effect here.
        // observeOn moves delivery to the main thread, and postValue then hands the value to the
        // LiveData asynchronously.
        disposables += isAllSelectObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {},
                onNext = {
                    isAllSelectStatus.postValue(it)
                }
            )
    }

    /**
     * Errors are logged through Common.d here and in the two bridges below, while the all-select
     * bridge ignores them.
     */
    private fun observableIsNeedToSave() {
        disposables += isNeedToSaveObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    isNeedToSave.postValue(it)
                }
            )
    }

    private fun observableChangeItemModel() {
        disposables += changeProductModelObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    changeProductModel.postValue(it)
                }
            )
    }

    private fun observableCSelectedItemCount() {
        disposables += selectedItemCountObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    changeItemCount.postValue(it)
                }
            )
    }
}
