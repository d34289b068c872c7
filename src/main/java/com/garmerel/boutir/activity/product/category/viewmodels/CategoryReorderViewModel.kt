/*
 * Loads cached category nodes so the user can reorder them, tracks whether there are unsaved
 * changes, and sends the new order to the repository. getCategories lazily creates the list
 * LiveData and loads the cache once, dropping its first node. isNeedToSave_2 pushes true into a
 * BehaviorSubject. That value reaches the isNeedToSave LiveData only after observe has subscribed.
 * save posts Loading, then Success or Failure, into updateCategories.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryModel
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

class CategoryReorderViewModel(private val categoryRepository: CategoryRepository) : BaseViewModel() {

    private lateinit var categories: MutableLiveData<Resource<List<CategoryTreeModel>>>
    var updateCategories: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    /**
     * Starts at false. Because it is a BehaviorSubject, a later observe call still receives the
     * latest flag.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)
    var isNeedToSave: MutableLiveData<Boolean> = MutableLiveData()

    fun getCategories(): MutableLiveData<Resource<List<CategoryTreeModel>>> {
        if (!::categories.isInitialized) {
            categories = MutableLiveData()
            loadCategories()
        }

        return categories
    }
    private fun isNeedToSaveObservable(): Flowable<Boolean> {
        return isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    fun save(categories: List<CategoryTreeModel>) {
        // Every item's value is cast to CategoryModel while the request is built. A value of
        // another type throws at the call instead of being posted as Failure.
        disposables += categoryRepository.reorderCategories("all_cats" , categories.map { it.value as CategoryModel })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { updateCategories.postValue(Resource.Loading()) }
            .subscribeBy(onError = {
                updateCategories.postValue(Resource.Failure(it))
            }, onNext = {
                updateCategories.postValue(Resource.Success(true))
            })
    }

    /**
     * Must be called before isNeedToSave receives anything. Each call adds another subscription.
     */
    fun observe() {
        observeIsNeedToSave()
    }

    private fun observeIsNeedToSave() {
        disposables += isNeedToSaveObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                categories.postValue(Resource.Failure(it))
            }, onNext = {
                isNeedToSave.postValue(it)
            })
    }

    private fun loadCategories() {
        disposables += categoryRepository.getCacheCategoryNodes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { categories.postValue(Resource.Loading()) }
            .subscribeBy(onError = {
                categories.postValue(Resource.Failure(it))
            }, onNext = {
                // 特殊处理：list.removeAt(0)
                val list = it.toMutableList()
                if (list.isNotEmpty()) list.removeAt(0)
                categories.postValue(Resource.Success(list))
            })
    }

    /**
     * Marks the order as changed. The flag is never set back to false here.
     */
    fun isNeedToSave_2() {
        isNeedToSaveSubject.onNext(true)
    }
}
