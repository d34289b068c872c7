/*
 * Backs a product picker for ad creation. It loads pages or search results into productList,
 * tracks the chosen products in selectedProductList and reports selection changes. Search keywords
 * go through publishSubject, are debounced and switch-mapped to the repository, and
 * onHandleSelectedData then marks which rows are selected. Toggle and select-all actions push into
 * two BehaviorSubjects, and observe() forwards them to changeProductModel and changeItemCount on
 * the main thread. getProducts() must run before anything posts to productList, and loadProducts
 * is an empty hook for subclasses.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

/**
 * 搜索 和 選擇產品 公用 Model
 */

open class CreateAdSelectProductViewModel(private val repository: CreateFacebookAdRepository) : BasicCreateFacebookViewModel() {

    protected var searchKeyword: String? = null
    /**
     * Created only by getProducts(). onSelectAll, onUpdateResultProducts and the search observer
     * all post to it, so calling them earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var productList: MutableLiveData<List<CreateAdProductModel>> // init with getProducts

    var getProductDisposable: Disposable? = null
    var getSearchDisposable: Disposable? = null

    val changeProductModel = MutableLiveData<Pair<Int, CreateAdProductModel>>()
    val changeItemCount = MutableLiveData<Int>()

    /**
     * Page number starting at 1. reLoadData and onSearchProduct reset it, and loadMoreData
     * increments it before loading.
     */
    var offset = 1
        private set
    protected val pageSize = pageLoadSize * 2

    var hasNextPage: Boolean = false
        protected set

    /**
     * Identity of a selection is productId. onChangeItem stores copies, so entries are not the row
     * objects themselves.
     */
    val selectedProductList: MutableList<CreateAdProductModel> = mutableListOf()

    /**
     * Turned on only by onSelectAll. Any single toggle in onChangeItem turns it off, which stops
     * later pages from being auto-selected.
     */
    var isSelectedPageAll = false
        private set

    /**
     * The BehaviorSubject replays this placeholder with position -1 to each new subscriber, so
     * observe() first posts it to changeProductModel.
     */
    private val changeProductModelSubject: BehaviorSubject<Pair<Int, CreateAdProductModel>> = BehaviorSubject.createDefault(
        Pair(-1, CreateAdProductModel(adProductModel = ProductModel())))

    /**
     * Replays 0 on subscribe, so changeItemCount receives 0 first.
     */
    val changeItemCountSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    val publishSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Empty hook for subclasses.
     */
    open fun onChangProduct(position: Int, item: CreateAdProductModel) {

    }

    fun search(keyword: String) {
        // Only the newest pipeline stays live. For example, if search("a") is followed by
        // search("ab") within 300 ms, the first pipeline is disposed before its debounce fires, so
        // only "ab" is searched.
        cancelSearch()
        getSearchDisposable = publishSubject
            .debounce(300, TimeUnit.MILLISECONDS)
            .filter { it.isNotEmpty() }
            .switchMap(::onSearchProduct)
            .subscribeWith(getSearchObserver())
            .also { d -> d?.let { disposables.add(it) } }

        publishSubject.onNext(keyword)
    }

    fun getProducts(): MutableLiveData<List<CreateAdProductModel>> {
        // The first call creates the LiveData and loads page 1. Later calls return the same
        // instance without reloading.
        return if (::productList.isInitialized.not()) {
            productList = MutableLiveData()
            reLoadData()
           productList
        } else {
            productList
        }
    }

    open fun loadProducts() {}

    fun reLoadData() {
        offset = 1
        loadProducts()
    }

    fun cancelSearch() {
        getSearchDisposable?.dispose()
    }

    fun cancelLoadProductList() {
        getProductDisposable?.dispose()
    }

    fun loadMoreData() {
        offset++
        loadProducts()
    }

    /**
     *  handle change item feature
     */

    fun onChangeItem(position: Int, item: CreateAdProductModel) {
        // Unpublished products cannot be toggled.
        if (item.adProductModel.isPublished.not()) return
        item.isSelected = !item.isSelected
        // Matched by productId because the list holds copies. An existing entry is removed,
        // otherwise a copy is added.
        selectedProductList.firstOrNull { it.productId == item.productId }
            .also {
                if (it == null) selectedProductList.add(item.copy()) else selectedProductList.remove(
                    it
                )
            }
        changeProductModelSubject.onNext(Pair(position, item))
        changeItemCountSubject.onNext(selectedProductList.size)
        isSelectedPageAll = false
    }

    private fun changeItemCountObservable(): Flowable<Int> = changeItemCountSubject.toFlowable(BackpressureStrategy.BUFFER)

    fun onSelectAll(originItems: MutableList<CreateAdProductModel>) {
        // The first call selects every published row, and the second clears them. Unpublished rows
        // keep their current flag. map mutates the given items in place.
        isSelectedPageAll = !isSelectedPageAll
        val list = originItems.map {
            if (it.adProductModel.isPublished) it.isSelected = isSelectedPageAll
            it
        }
        // The selection is replaced, so products selected outside originItems are dropped.
        selectedProductList.clear()
        if (isSelectedPageAll) {
            selectedProductList.addAll(list.filter { it.adProductModel.isPublished })
        }

        productList.postValue(list)
        changeItemCountSubject.onNext(selectedProductList.size)
    }

    fun onUpdateResultProducts(
        items: List<Any?>,
        originItems: MutableList<CreateAdProductModel>
    ) {
        items?.let {
            selectedProductList.clear()

            val list = it.map {
                // Each element must be a ProductModel, or the cast throws ClassCastException.
                val model = it as ProductModel
                CreateAdProductModel(
                    model.itemTitle,
                    model.itemDescription.orEmpty(),
                    adProductModel = model,
                    true
                )
            }

            selectedProductList.addAll(list)

            // Re-marks the visible rows against the new selection.
            val productListModel = onHandleSelectedData(originItems)

            productList.postValue(productListModel)

            // Posts straight to the LiveData instead of going through changeItemCountSubject.
            changeItemCount.postValue(selectedProductList.size)
        }
    }

    private fun changeProductModelObservable(): Flowable<Pair<Int, CreateAdProductModel>> = changeProductModelSubject.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Must be called for the LiveData fields to receive changes. Calling it twice subscribes
     * twice, and each change is then posted twice.
     */
    fun observe() {
        observableChangeItemModel()
        observableChangeItemCount()
    }

    /**
     *  handle search feature
     */

    private fun onSearchProduct(keyword: String): Observable<List<CreateAdProductModel>> {
        // A new keyword starts from page 1 of results.
        searchKeyword = keyword
        offset = 1

        // Empty keywords are filtered upstream. If one still arrives, the exception inside
        // switchMap reaches the observer's onError.
        if (keyword.isEmpty()) throw BTThrowable("cancel search", 699)

        return repository.searchProduct(keyword, App.me.account?.accountId.orEmpty())
            .map(::onHandleResultData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun getSearchObserver(): DisposableObserver<List<CreateAdProductModel>?> {
        return object : DisposableObserver<List<CreateAdProductModel>?>() {
            override fun onNext(t: List<CreateAdProductModel>?) {
                // A null result is shown as an empty list.
                productList.postValue(t ?: listOf())
                loadingStatus.postValue(OutputProtocolType.Success)
            }

            override fun onError(e: Throwable?) {
                if (AppUtils.shared.isDebug()) Log.i(
                    this::class.java.simpleName,
                    "搜索商品異常 -> $e"
                )
                // An error terminates this observer, so a later search() builds a new pipeline.
                e?.let { loadingStatus.postValue(OutputProtocolType.Failure(it)) }
            }

            override fun onComplete() {
                if (AppUtils.shared.isDebug()) Log.i(this::class.java.simpleName, "搜索商品完成")
            }
        }
    }

    /**
     * Rethrows the repository error so the surrounding stream fails. A missing result yields an
     * empty list, and a missing hasNextPage yields false.
     */
    fun onHandleResultData(result: DataRepository.SingleResponse<ProductListResult>): List<CreateAdProductModel> {
        with(result) response@{
            throwable?.let { throw it } // handle error
            val productListModel = this@response.result?.productItems?.map {
                CreateAdProductModel(
                    it.itemTitle,
                    it.itemDescription.orEmpty(),
                    it
                )
            }.orEmpty()

            val list = onHandleSelectedData(productListModel)
            hasNextPage = this@response.result?.hasNextPage ?: false

            return list
        }
    }

    /**
     * Example: if selectedProductList holds id 3 and items have ids [1, 3], only index 1 ends up
     * selected. In select-all mode every row is selected and added if absent, so newly loaded
     * pages join the selection.
     */
    private fun onHandleSelectedData(items: List<CreateAdProductModel>): List<CreateAdProductModel> {
        // Clears flags in place. The returned list holds the same objects, so indexes match items.
        var list = items.map {
            it.isSelected = false
            it
        }

        if (isSelectedPageAll) list = list.map {
            it.isSelected = true
            if (selectedProductList.none { p -> p.productId == it.productId }) selectedProductList.add(
                it
            )
            it
        } else if (selectedProductList.isNotEmpty()) {
            selectedProductList.forEach {
                val index = items.indexOfFirst { p -> p.productId == it.productId }

                if (index > -1) {
                    list[index].isSelected = true
                }
            }
        }

        return list
    }

    private fun observableChangeItemModel() {
        // Forwards row changes to the main thread. Errors are only logged, and only in debug
        // builds.
        disposables += changeProductModelObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) it.message?.let { it1 ->
                        Log.i(
                            CreateAdSelectProductViewModel::class.java.simpleName,
                            it1
                        )
                    }
                },
                onNext = changeProductModel::postValue
            )
    }

    private fun observableChangeItemCount() {
        // Same as above, for the selection count.
        disposables += changeItemCountObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) it.message?.let { it1 ->
                        Log.i(
                            CreateAdSelectProductViewModel::class.java.simpleName,
                            it1
                        )
                    }
                },
                onNext = changeItemCount::postValue
            )
    }
}
