/*
 * Loads a category's product list, tracks which products are selected, and assigns the selected
 * products to the category on save. Selection edits go through the repository, which holds the
 * selection state. The view model then pushes derived values (selected count, all-selected flag,
 * save flag, changed item) into BehaviorSubjects. observe() relays each subject into its LiveData
 * on the main thread. Network failures from loading, fetching the selected products and saving all
 * arrive as Failure in loadProducts.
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
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.HashMap

class SubCateAddProductViewModel(
    private val categoryModel: CategoryTreeModel,
    private val addProductRepository: SubCateAddProductRepository,
) : BaseViewModel() {

    val loadProducts: MutableLiveData<Resource<DataRepository.ListResponse<SubCateProductModel>>> = MutableLiveData()
    val isAllSelectStatus: MutableLiveData<Boolean> = MutableLiveData()
    val isNeedToSave: MutableLiveData<Boolean> = MutableLiveData()
    val changeProductModel: MutableLiveData<SubCateProductModel> = MutableLiveData()
    val changeItemCount: MutableLiveData<Int> = MutableLiveData()
    val tabSelectedProductData: MutableLiveData<List<SubCateProductModel>> = MutableLiveData()

    /**
     * Each subject starts with a default value, so the subscriptions made in observe() emit at
     * once (false, 0 or an empty product model). A later subscriber still receives the latest
     * value rather than waiting for the next change.
     */
    private val isAllSelectSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val isNeedToSaveSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val changeProductModelSubject: BehaviorSubject<SubCateProductModel> = BehaviorSubject.createDefault(SubCateProductModel(ProductModel()))
    private val selectedItemCountSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * The repository call always gets true as its second argument, and the category's value is
     * passed along with the params map unchanged. Each call adds another subscription to
     * disposables. Each emission posts the whole ListResponse wrapped in Resource.Success.
     */
    fun loadData(
        isReload: Boolean = true,
        params: HashMap<String, String>,
    ) {
        disposables += addProductRepository.getRemoteProductList(isReload, true, categoryModel.value, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { res ->
                    loadProducts.postValue(Resource.Success(data = res))
                },
                onError = { err ->
                    loadProducts.postValue(Resource.Failure(throwable = err))
                }
            )
    }

    /**
     * The repository applies the edit first, so the count and checkAllSelected() below read the
     * state after the change. For example, with 3 products selected, unchecking one emits a count
     * of 2 and a save flag of true.
     */
    fun onChangeData(editItemModel: SubCateProductModel) {
        val newModel = addProductRepository.onChangeProductStates(editItemModel)

        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        changeProductModelSubject.onNext(newModel)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        // The save flag is true only while at least one product is selected; a count of 0 emits
        // false.
        isNeedToSaveSubject.onNext(addProductRepository.selectedProductCount > 0)
    }

    /**
     * Unlike onChangeData, this does not emit a single changed model. Only the count and the two
     * flags are refreshed after the repository updates every product.
     */
    fun onChangeAllItemState(isCheck: Boolean) {
        addProductRepository.onChangeAllProductState(isCheck)

        selectedItemCountSubject.onNext(addProductRepository.selectedProductCount)
        isAllSelectSubject.onNext(addProductRepository.checkAllSelected())
        isNeedToSaveSubject.onNext(addProductRepository.selectedProductCount > 0)
    }

    /**
     * Results go to tabSelectedProductData. Failures are posted to loadProducts as Failure, so
     * observers of the product list receive them.
     */
    fun getSelectedProducts() {
        disposables += addProductRepository.getSelectedProducts_2()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { res ->
                    tabSelectedProductData.postValue(res)
                },
                onError = { err ->
                    loadProducts.postValue(Resource.Failure(throwable = err))
                }
            )
    }

    /**
     * Loading is posted before the request starts. The emitted pair is not used; any emission
     * posts SuccessAndBack. Errors go to loadProducts, so loadingStatus keeps Loading after a
     * failure.
     */
    fun onSave() {
        loadingStatus.postValue(OutputProtocolType.Loading)
        disposables += addProductRepository.onAssignProductsToCategory(categoryModel.value.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { pair ->
                    loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                },
                onError = { err ->
                    loadProducts.postValue(Resource.Failure(throwable = err))
                }
            )
    }

    /**
     * Each call adds four new subscriptions to disposables. Because the subjects replay their
     * latest value, calling this after selection changes still delivers the current state.
     */
    fun observe() {
        observableIsAllSelect()
        observableIsNeedToSave()
        observableChangeItemModel()
        observableCSelectedItemCount()
    }

    /**
     * BUFFER keeps every emitted value for a slow downstream instead of dropping any.
     */
    private fun isAllSelectObservable(): Flowable<Boolean> = isAllSelectSubject.toFlowable(BackpressureStrategy.BUFFER)
    private fun isNeedToSaveObservable(): Flowable<Boolean> = isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    private fun changeProductModelObservable(): Flowable<SubCateProductModel> = changeProductModelSubject.toFlowable(BackpressureStrategy.BUFFER)
    private fun selectedItemCountObservable(): Flowable<Int> = selectedItemCountSubject.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Errors on this stream are ignored, while the other three relays log the error message
     * through Common.d.
     */
    private fun observableIsAllSelect() {
        disposables += isAllSelectObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { isAllState ->
                    isAllSelectStatus.postValue(isAllState)
                },
                onError = { }
            )
    }

    private fun observableIsNeedToSave() {
        disposables += isNeedToSaveObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { needToSave ->
                    isNeedToSave.postValue(needToSave)
                },
                onError = { err ->
                    Common.d(err.message)
                }
            )
    }

    /**
     * Relays the model returned by the repository after each onChangeData call, starting with the
     * empty default model.
     */
    private fun observableChangeItemModel() {
        disposables += changeProductModelObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { model ->
                    changeProductModel.postValue(model)
                },
                onError = { err ->
                    Common.d(err.message)
                }
            )
    }

    /**
     * Feeds changeItemCount, which starts at 0 from the subject's default.
     */
    private fun observableCSelectedItemCount() {
        disposables += selectedItemCountObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { count ->
                    changeItemCount.postValue(count)
                },
                onError = { err ->
                    Common.d(err.message)
                }
            )
    }
}
