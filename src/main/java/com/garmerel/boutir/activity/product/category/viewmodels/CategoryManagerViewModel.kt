/*
 * Keeps a list of category trees for the screen, narrowed by a keyword, and creates new
 * categories. The first getCategories call makes the LiveData and starts loadCategories, which
 * joins the latest keyword from filterSubject with the remote category trees and posts Loading,
 * Success or Failure. filter and noFilter only push keywords, so the running subscription
 * re-filters without a new fetch. reload drops every subscription, resets the keyword and
 * subscribes again. createCategory reports its own progress through the separate createCategory
 * LiveData.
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

import java.util.Locale

class CategoryManagerViewModel(private val categoryRepository: CategoryRepository) : BaseViewModel() {

    private lateinit var categories: MutableLiveData<Resource<List<CategoryTreeModel>>>
    val createCategory = MutableLiveData<Resource<Boolean>>()

    /**
     * Starts with the sentinel keyword so the combined stream can emit as soon as the remote trees
     * arrive. The sentinel means "show everything".
     */
    private val filterSubject = BehaviorSubject.createDefault(DEFAULT_FILTER)
    var isRefreshPreviousProduct = false

    fun reload() {
        // Clearing first stops the old category stream from posting alongside the new one. Any
        // createCategory call still in flight is dropped as well.
        disposables.clear()
        filterSubject.onNext(DEFAULT_FILTER)
        loadCategories()
    }

    fun noFilter() {
        filterSubject.onNext(DEFAULT_FILTER)
    }

    fun filter(keyword: String) {
        filterSubject.onNext(keyword)
    }

    fun getCategories(): MutableLiveData<Resource<List<CategoryTreeModel>>> {
        // Loading starts only on the first call. Later calls return the same LiveData without
        // fetching again.
        if (!::categories.isInitialized) {
            categories = MutableLiveData()
            loadCategories()
        }

        return categories
    }

    fun createCategory(category: String) {
        // currentNode is null, so the new category is created with no parent node given.
        disposables += categoryRepository.createCategories(currentNode = null, name = category)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { createCategory.postValue(Resource.Loading()) }
            .subscribeBy(onError = {
                createCategory.postValue(Resource.Failure(it))
            }, onNext = { singleResponse ->
                when {
                    // A response that carries a throwable is reported as Failure even though the
                    // stream itself did not error.
                    singleResponse.throwable != null -> {
                        createCategory.postValue(Resource.Failure(singleResponse.throwable!!))
                    }
                    else -> {
                        createCategory.postValue(Resource.Success(true))
                    }
                }
            })
    }

    fun cleaCacheData(){
        categoryRepository.categoryNodes.clear()
    }

    private fun observeCategory(): Flowable<List<CategoryTreeModel>> {
        // combineLatest keeps the last remote result, so each new keyword is applied to it without
        // resubscribing to the repository.
        return Flowable.combineLatest(
            filterObservable(),
            categoryRepository.getRemoteCategoryTrees().toFlowable(BackpressureStrategy.BUFFER)
        ) { keyword, singleResponse ->
            val responses = when (keyword) {
                // A keyword that equals the sentinel text itself also returns the full list.
                DEFAULT_FILTER -> singleResponse.results
                else -> singleResponse.results.filter {
                    // Case-insensitive prefix match on the name: keyword "sh" keeps "Shoes" but
                    // not "Fresh".
                    it.value.name!!.lowercase(Locale.getDefault())
                        .startsWith(keyword.lowercase(Locale.getDefault()))
                }
            }
            responses
        }
    }

    private fun filterObservable(): Flowable<String> {
        return filterSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun loadCategories() {
        disposables += observeCategory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { categories.postValue(Resource.Loading()) }
            .subscribeBy(onError = {
                categories.postValue(Resource.Failure(it))
            }, onNext = {
                categories.postValue(Resource.Success(it.filter { model ->
                    model.value.id != "all_cats"
                }))
            })
    }

    companion object {
        private const val DEFAULT_FILTER = "CANCEL"
    }
}
