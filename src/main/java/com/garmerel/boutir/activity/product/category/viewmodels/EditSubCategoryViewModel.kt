/*
 * Shows one category node and refreshes it from either the repository cache or the remote tree.
 * Each refresh looks up the current node in the new data through onSearchNode, replaces
 * editCategoryNodeModel if a match is found, posts Success on loadingStatus, and then calls
 * reload. reload disposes every pending subscription, including other refreshes still running, and
 * reposts the node. getCategory must have run first, because reload writes to the lateinit
 * category.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class EditSubCategoryViewModel(
    private val categoryModel: CategoryTreeModel,
    private val categoryRepository: CategoryRepository,
) : BaseViewModel() {
    private lateinit var category: MutableLiveData<Resource<CategoryTreeModel>>
    /**
     * Delay in seconds before the remote fetch starts; 0 fetches at once, and 3 starts the request
     * after three seconds.
     */
    var delayTimed: Long = 0
    var isRefreshPreviousNode = false
    var isRefreshPreviousProduct = false
    /**
     * Starts as the constructor model and is swapped for a refreshed node whenever a lookup
     * succeeds.
     */
    private var editCategoryNodeModel = categoryModel

    fun reload() {
        // Clearing disposes all subscriptions, so any pending timer or fetch is cancelled before
        // the current node is reposted.
        disposables.clear()
        loadCategory()
    }

    fun getCategoryInfo() = editCategoryNodeModel

    fun getCategory(): MutableLiveData<Resource<CategoryTreeModel>> {
        // Only the first call creates the LiveData and posts the node; reload handles later
        // reposts.
        if (!this::category.isInitialized) {
            category = MutableLiveData()
            loadCategory()
        }

        return category
    }

    fun updateCacheCategory() {
        // Without subscribeOn, the cache query is subscribed on the calling thread; only its
        // results are moved to the main thread.
        disposables += categoryRepository.getCacheCategoryNodes()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    val model: CategoryTreeModel? = categoryRepository.onSearchNode(editCategoryNodeModel)
                    if (model != null) {
                        // If onSearchNode returns null, the previous node is kept and reposted
                        // unchanged.
                        editCategoryNodeModel = model
                    }

                    loadingStatus.postValue(OutputProtocolType.Success)

                    reload()
                },
            )
    }

    fun updateCategoryTreeForRemote() {
        // The timer emits once after delayTimed seconds, and flatMap then starts the remote tree
        // request.
        disposables += Observable.timer(delayTimed, TimeUnit.SECONDS)
            .flatMap { categoryRepository.getRemoteCategoryTree() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Loading is posted on subscription, so it covers the delay as well as the
                // request.
                loadingStatus.postValue(OutputProtocolType.Loading)
            }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    val model: CategoryTreeModel? = categoryRepository.onSearchNode(editCategoryNodeModel)
                    if (model != null) {
                        editCategoryNodeModel = model
                    }

                    loadingStatus.postValue(OutputProtocolType.Success)

                    reload()
                },
            )
    }

    /**
     * Posts whichever node is current, so after a refresh observers receive the refreshed model.
     */
    private fun loadCategory() {
        category.postValue(Resource.Success(editCategoryNodeModel))
    }
}
