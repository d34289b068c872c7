/*
 * Holds the child categories of one parent category for a reorder screen and sends their new order
 * to the repository. getCategories publishes the parent's children once, and save posts Loading,
 * then Success or Failure, into updateCategories. A BehaviorSubject feeds the isNeedToSave flag,
 * but only after observe has been called. All subscriptions go into the base class's disposables.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class SubCategoryReorderViewModel(
    private val categoryModel: CategoryTreeModel,
    private val categoryRepository: CategoryRepository
) : BaseViewModel() {

    private lateinit var categories: MutableLiveData<Resource<List<CategoryTreeModel>>>
    private var updateCategories: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    var isNeedToSave: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Starts at false, so a subscriber first gets false and then true for each isNeedToSave call.
     * A call made before observe is still delivered, because the latest value is replayed.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)

    // Created and filled lazily on first access
    fun getCategories(): MutableLiveData<Resource<List<CategoryTreeModel>>> {
        if (!::categories.isInitialized) {
            categories = MutableLiveData<Resource<List<CategoryTreeModel>>>()
            loadCategories()
        }
        return categories
    }

    private fun isNeedToSaveObservable(): Flowable<Boolean> =
        isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)

    fun save(categories: List<CategoryTreeModel>) {

        // Only each item's value is sent, in list order, with the parent's id; the position in
        // this list is the new order.
        val oldestList = categories.map { it.value }

        // Loading is posted when the request is subscribed, Success(true) for each item the
        // request emits, and Failure on error.
        disposables += categoryRepository
            .reorderCategories(
                categoryModel.value.id,
                oldestList
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { updateCategories.postValue(Resource.Loading<Boolean>()) }
            .subscribeBy(
                onError = { e -> updateCategories.postValue(Resource.Failure(e)) },
                onNext = { updateCategories.postValue(Resource.Success(true)) }
            )


    }

    fun observe() {
        observeIsNeedToSave()
    }

    fun getUpdateCategories(): MutableLiveData<Resource<Boolean>> = updateCategories

    fun setUpdateCategories(updateCategories: MutableLiveData<Resource<Boolean>>) {
        // Observers attached to the previous LiveData get no later results, so observe
        // getUpdateCategories again after calling this.
        this.updateCategories = updateCategories
    }

    private fun observeIsNeedToSave() {
        disposables += isNeedToSaveObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { e -> categories.postValue(Resource.Failure(e)) },
                onNext = { isNeedToSave.postValue(it) }
            )
    }


    private fun loadCategories() {

        val children = categoryModel.children as List<CategoryTreeModel>

        // The parent's children are published as they are, with no repository call.
        this@SubCategoryReorderViewModel.categories.postValue(Resource.Success(children))

    }

    fun isNeedToSave() {
        isNeedToSaveSubject.onNext(true)
    }

}
