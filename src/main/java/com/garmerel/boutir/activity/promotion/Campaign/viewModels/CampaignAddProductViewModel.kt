/*
 * Loads a product list through the repository, applies any preselected products to it, and turns
 * selection changes into LiveData for the screen. Selection edits go to the repository, and its
 * count and all-selected check are then pushed into four BehaviorSubjects. observe() subscribes
 * each subject and forwards its values to the matching LiveData on the main thread. Because each
 * subject starts with a default and replays its latest value, observe() delivers current values as
 * soon as it runs. getSelectedProducts and onSave read the same repository selection but publish
 * to different LiveData.
 */
package com.garmerel.boutir.activity.promotion.Campaign.viewModels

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
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * selectedProducts may be null or empty, in which case loaded results are shown without any
 * preselection.
 */
class CampaignAddProductViewModel(private val selectedProducts : List<ProductModel>?, private val addProductRepository: SubCateAddProductRepository) : BaseViewModel() {

    /**
     * Receives Success for each list emission and Failure for errors from loadData,
     * getSelectedProducts and onSave alike.
     */
    val loadProducts = MutableLiveData<Resource<DataRepository.ListResponse<SubCateProductModel>>>()
    val isAllSelectStatus = MutableLiveData<Boolean>()
    val isNeedToSave = MutableLiveData<Boolean>()
    val changeProductModel = MutableLiveData<SubCateProductModel>()
    val changeItemCount = MutableLiveData<Int>()
    val tabSelectedProductData = MutableLiveData<List<SubCateProductModel>>()
    val selectedProductsData = MutableLiveData<List<SubCateProductModel>>()

    /**
     * These defaults (false, false, a model around a new ProductModel, 0) are what observers see
     * first if no change has happened yet.
     */
    private val isAllSelectSubject = BehaviorSubject.createDefault(false)
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)
    private val changeProductModelSubject = BehaviorSubject.createDefault(SubCateProductModel(ProductModel()))
    private val selectedItemCountSubject = BehaviorSubject.createDefault(0)

    /**
     * Every call adds another subscription, and the second repository argument is always true;
     * params are passed through unchanged.
     */
    fun loadData(isReload: Boolean = true, params : HashMap<String, String>) {
        disposables += addProductRepository.getRemoteProductList(isReload, true, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    loadProducts.postValue(Resource.Success(it))
                    if (selectedProducts != null && selectedProducts.isNotEmpty()) {
                        // Every preselected product must be present in the loaded results
                        for (product in selectedProducts){
                            // first throws NoSuchElementException when no loaded itemId matches.
                            // Each match goes through onChangeData, so counts and flags update
                            // once per preselected item on every emission.
                            onChangeData(it.results.first { p -> p.productItem.itemId == product.itemId })
                        }
                    }

                }, onError = {
                    loadProducts.postValue(Resource.Failure(it))
                })
    }

    /**
     * The repository is updated first so that the count, all-selected check and save flag read
     * afterwards reflect this edit; for example, a count of 0 sends false to isNeedToSave.
     */
    fun onChangeData(editItemModel : SubCateProductModel){
        val model = addProductRepository.onChangeProductStates(editItemModel)
        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        changeProductModelSubject.onNext(model)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        isNeedToSaveSubject.onNext(addProductRepository.selectedProductCount > 0)
    }

    /**
     * Works like onChangeData for every product at once, but no single changed model is sent to
     * changeProductModelSubject.
     */
    fun onChangeAllItemState(isCheck : Boolean) {
        addProductRepository.onChangeAllProductState(isCheck)
        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        isNeedToSaveSubject.onNext(addProductRepository.selectedProductCount > 0)
    }

    /**
     * Results feed tabSelectedProductData, and failures are reported through loadProducts.
     */
    fun getSelectedProducts() {
        disposables += addProductRepository.getSelectedProducts_2()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    tabSelectedProductData.postValue(it)
                }, onError = {
                    loadProducts.postValue(Resource.Failure(it))
                })
    }

    /**
     * Uses the same source as getSelectedProducts but posts to selectedProductsData, so observers
     * of that LiveData only react to saving.
     */
    fun onSave() {
        disposables += addProductRepository.getSelectedProducts_2()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    selectedProductsData.postValue(it)
                }, onError = {
                    loadProducts.postValue(Resource.Failure(it))
                })
    }

    /**
     * Each call adds another subscription per subject, so calling it twice would post every value
     * twice.
     */
    fun observe() {
        observableIsAllSelect()
        observableIsNeedToSave()
        observableChangeItemModel()
        observableCSelectedItemCount()
    }
    /**
     * BUFFER keeps every emission when downstream is slower rather than dropping any.
     */
    private fun isAllSelectObservable() = isAllSelectSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun isNeedToSaveObservable() = isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun changeProductModelObservable() = changeProductModelSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun selectedItemCountObservable() = selectedItemCountSubject.toFlowable(BackpressureStrategy.BUFFER)


    /**
     * Errors are ignored here, whereas the other three forwarders log them with Common.d.
     */
    private fun observableIsAllSelect() {
        disposables += isAllSelectObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                        },
                        onNext = {
                            isAllSelectStatus.postValue(it)
                        }
                )
    }

    private fun observableIsNeedToSave() {
        disposables += isNeedToSaveObservable().subscribeOn(Schedulers.io())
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

    /**
     * postValue keeps only the latest value if several arrive before the main thread runs, so
     * rapid edits may deliver only the last model.
     */
    private fun observableChangeItemModel() {
        disposables += changeProductModelObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            Common.d(it.message)
                        },
                        onNext = {
                            changeProductModel.postValue(it)
                        }
                )
    }

    /**
     * Forwards the repository's selected count, beginning with the default 0.
     */
    private fun observableCSelectedItemCount() {
        disposables += selectedItemCountObservable().subscribeOn(Schedulers.io())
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
