/*
 * Holds the state of one category node's screen: the node being edited, a paged list of its
 * products, whether sub-categories may be shown, and the result of creating a child category.
 * getCategory and getProducts lazily create their LiveData and start the first load, so they must
 * run before reload, loadMoreData or loadProducts, which post into those holders. When delayTimed
 * is positive, a product load also writes the returned counts back into the node, pushes the node
 * to the repository and re-posts it. The visibility flag flows from a BehaviorSubject into
 * LiveData once observe is called, and every Rx subscription is added to the shared disposables,
 * which reload clears.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.manager.pageLoadSize
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class SubCategoryManagerViewModel(
    private val categoryModel: CategoryTreeModel,
    private val categoryRepository: CategoryRepository
) : BaseViewModel() {
    val createCategory = MutableLiveData<Resource<Boolean>>()
    val isShowSubCategoryView = MutableLiveData<Boolean>()
    private lateinit var products: MutableLiveData<Resource<List<SubCateProductModel>>>
    private lateinit var category: MutableLiveData<Resource<CategoryTreeModel>>
    /**
     * Starts as the constructor node and is swapped for the repository's matching node after an
     * update or a successful create; every load reads this field.
     */
    private var editCategoryNodeModel: CategoryTreeModel = categoryModel
    var isRefreshPreviousProduct: Boolean = false
    var isRefreshPreviousNode: Boolean = false
    /**
     * Starts at true, so a subscriber sees true before loadCategory pushes the real value, and it
     * replays the latest value to late subscribers.
     */
    private val isShowSubCategoryViewSubject = BehaviorSubject.createDefault(true)
    var hasNextPage = false
    /**
     * A 1-based page number, not an item offset; loadProducts converts it to an item offset.
     */
    var offset: Int = 1
    /**
     * In seconds; any value above zero selects the delayed branch of loadProducts, which also
     * syncs the node's counts.
     */
    var delayTimed = 0L
    /**
     * The first call creates the holder and posts the current node; later calls return the same
     * holder. Calling reload or onUpdateCategory first throws, because loadCategory posts into
     * this lateinit property.
     */
    fun getCategory(): MutableLiveData<Resource<CategoryTreeModel>> {
        if (!::category.isInitialized) {
            category = MutableLiveData()
            loadCategory()
        }
        return category
    }

    /**
     * Same lazy pattern; loadMoreData or loadProducts before this call throws, since their results
     * post into the uninitialized products holder.
     */
    fun getProducts(): MutableLiveData<Resource<List<SubCateProductModel>>> {
        if (!::products.isInitialized) {
            products = MutableLiveData()
            loadProducts()
        }
        return products
    }

    fun reload() {
        // Disposes every in-flight subscription, including the visibility subscription made by
        // observe.
        disposables.clear()
        // Only the page is reset and the category re-posted; products are not fetched here.
        offset = 1
        loadCategory()
    }

    fun loadMoreData() {
       // The page moves on before the request, so from page 1 the first call asks for page 2.
       offset++
        loadProducts()
    }

    private fun isShowSubCategoryViewObservable(): Flowable<Boolean> {
        return isShowSubCategoryViewSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    fun getCategoryInfo(): CategoryTreeModel {
        return editCategoryNodeModel
    }

    fun onUpdateCategory() {
        // When the repository finds no matching node, the current one is kept.
        val node = categoryRepository.onSearchNode(editCategoryNodeModel)
        if (node != null) {
            editCategoryNodeModel = node
        }
        reload()
    }

    fun loadProducts() {
        val params = hashMapOf<String, String>()
        params["hits"] = pageLoadSize.toString()
        // With a pageLoadSize of 20, offset 3 gives an item offset of 40.
        params["offset"] = ((offset - 1) * pageLoadSize).toString()
        val category_id = (editCategoryNodeModel.value).id
        params["category_id"] = category_id
        if (delayTimed > 0) {
            // The timer emits once after the delay, and flatMap then starts the request.
            val disposable = Observable.timer(delayTimed, TimeUnit.SECONDS)
                .flatMap { categoryRepository.getProducts(params) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { throwable ->
                        products.postValue(Resource.Failure(throwable))
                    },
                    onNext = { response ->
                        val productList = response.result?.productItems?.map {
                            SubCateProductModel(
                                it
                            ).apply {
                                // Every item gets the same response-wide counts.
                                publishedCount = response.result.publishedCount
                                unpublishedCount = response.result.unpublishedCount
                            }
                        } ?: emptyList()
                        this.hasNextPage = response.result?.hasNextPage ?: false
                        products.postValue(
                            Resource.Success(
                                productList
                            )
                        )

                        response.result?.publishedCount?.let {
                            (editCategoryNodeModel.value).publishedCount = it
                        }
                        response.result?.unpublishedCount?.let {
                            (editCategoryNodeModel.value).unpublishedCount = it
                        }
                        categoryRepository.onUpdateNodeInfo(editCategoryNodeModel)
                        loadCategory()
                    }
                )
            // Added so that reload can cancel the pending timer or request.
            disposables += disposable
        } else {
            // This branch only posts the list and hasNextPage; the node's counts and the
            // repository are left unchanged.
            val disposable = categoryRepository.getProducts(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { throwable ->
                        products.postValue(Resource.Failure(throwable))
                    },
                    onNext = { response ->
                        val productList = response.result?.productItems?.map {
                            SubCateProductModel(
                                it
                            ).apply {
                                publishedCount = response.result.publishedCount
                                unpublishedCount = response.result.unpublishedCount
                            }
                        } ?: emptyList()
                        this.hasNextPage = response.result?.hasNextPage ?: false
                        products.postValue(
                            Resource.Success(
                                productList
                            )
                        )
                    }
                )
            disposables += disposable
        }
    }

    private fun loadCategory() {
        // Levels 0 and 1 emit true, and level 2 or deeper emits false.
        isShowSubCategoryViewSubject.onNext(editCategoryNodeModel.level < 2)
        Resource.Success(editCategoryNodeModel).let {
            category.postValue(it)
        }
    }

    /**
     * Posts Loading when subscribed, then Failure for either a stream error or a throwable carried
     * in the response, or else Success(true).
     */
    fun createCategory(category: String) {
        val disposable = categoryRepository.createCategories(editCategoryNodeModel, category)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { createCategory.postValue(Resource.Loading()) }
            .subscribeBy(
                onError = { throwable ->
                    createCategory.postValue(Resource.Failure(throwable))
                },
                onNext = { response ->
                    if (response.throwable != null) {
                        createCategory.postValue(Resource.Failure(response.throwable!!))
                    } else {
                        // Re-reads the node from the repository so the held node reflects the
                        // newly created child.
                        val node = categoryRepository.onSearchNode(editCategoryNodeModel)
                        if (node != null) {
                            editCategoryNodeModel = node
                        }
                        createCategory.postValue(Resource.Success(true))
                        // Set only on success and never cleared here.
                        isRefreshPreviousNode = true
                    }
                }
            )
        disposables += disposable
    }

    fun observe() {
        observeIsShowSubCategoryView()
    }

    private fun observeIsShowSubCategoryView() {
        // Forwards the subject into LiveData on the main thread; an error is reported through the
        // category holder, so getCategory must have run first.
        val disposable = isShowSubCategoryViewObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    category.postValue(Resource.Failure(throwable))
                },
                onNext = { isShow ->
                    isShowSubCategoryView.postValue(isShow)
                }
            )
        disposables += disposable

    }
}
