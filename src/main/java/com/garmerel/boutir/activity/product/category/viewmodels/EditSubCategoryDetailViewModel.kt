/*
 * Backs a screen that edits one category's name and visibility and can delete it. Name and
 * visibility edits are held in fields and flagged on isNeedToSaveSubject, which observe() relays
 * to the main thread as isNeedToSave. modifyCategory then sends the held values to the repository.
 * Save and delete both report loading and failure through updateCategory, while a finished delete
 * is signalled on deleteCategoryLiveData. getCategory should run before observe, because the error
 * handlers post into the lateinit category.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class EditSubCategoryDetailViewModel(
    private val categoryModel: CategoryTreeModel,
    private val categoryRepository: CategoryRepository
) : BaseViewModel() {
    /**
     * Created lazily by getCategory; the subject error handlers also post here, so it must already
     * be initialised when they fire.
     */
    private lateinit var category: MutableLiveData<Resource<CategoryTreeModel>>
    var isVisible: Boolean = false
    /**
     * BehaviorSubject starts at false and replays its latest value, so a new subscriber first gets
     * false, or true once an edit has happened.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)
    private val deleteSubject = BehaviorSubject.createDefault(false)
    var updateCategory: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    val deleteCategoryLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var isNeedToSave: MutableLiveData<Boolean> = MutableLiveData()
    var name: String = ""

    fun getCategory(): MutableLiveData<Resource<CategoryTreeModel>> {
        // Only the first call creates the LiveData and posts the model; later calls return the
        // same instance without reposting.
        if (!this::category.isInitialized) {
            category = MutableLiveData()
            loadCategory()
        }

        return category
    }

    /**
     * Only stores the value; nothing is sent to the repository until modifyCategory runs.
     */
    fun updateName(name: String) {
        this.name = name
        isNeedToSaveSubject.onNext(true)
    }

    fun updateVisibility(isVisible: Boolean) {
        this.isVisible = isVisible
        isNeedToSaveSubject.onNext(true)
    }

    /**
     * Subscriptions are added to disposables, so they last until BaseViewModel clears that
     * container.
     */
    fun observe() {
        observeIsNeedToSave()
        observeDeleteCategory()
    }

    /**
     * BUFFER keeps every emitted flag when the downstream is slower, rather than dropping any.
     */
    private fun isNeedToSaveObservable() = isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun deleteCategoryObservable() = deleteSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun observeIsNeedToSave() {
        disposables += isNeedToSaveObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    category.postValue(Resource.Failure(it))
                },
                onNext = {
                    isNeedToSave.postValue(it)
                }
            )
    }

    private fun observeDeleteCategory() {
        disposables += deleteCategoryObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    category.postValue(Resource.Failure(it))
                },
                onNext = {
                    deleteCategoryLiveData.postValue(it)
                }
            )
    }

    private fun loadCategory() {
        // postValue delivers asynchronously on the main thread, so observers see Success only
        // after this call returns.
        category.postValue(Resource.Success(categoryModel))
    }

    /**
     * Sends the latest isVisible and name held by this view model, together with the original
     * categoryModel.
     */
    fun modifyCategory() {
        disposables += categoryRepository.modifyCategory(categoryModel, isVisible, name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Loading is posted when subscribing, before the repository call emits or fails.
                updateCategory.postValue(Resource.Loading())
            }
            .subscribeBy(
                onError = {
                    updateCategory.postValue(Resource.Failure(it))
                },
                onNext = {
                    updateCategory.postValue(Resource.Success(true))
                }
            )
    }

    /**
     * Reports Loading and Failure through updateCategory, the same LiveData used by
     * modifyCategory, but reports success only on deleteCategoryLiveData.
     */
    fun deleteCategory() {
        disposables += categoryRepository.deleteCategories(categoryModel.value.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                updateCategory.postValue(Resource.Loading())
            }
            .subscribeBy(
                onError = {
                    updateCategory.postValue(Resource.Failure(it))
                },
                onNext = {
                    deleteCategoryLiveData.postValue(true)
                }
            )
    }
}
