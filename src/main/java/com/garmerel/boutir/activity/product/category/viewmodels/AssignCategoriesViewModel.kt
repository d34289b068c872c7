/*
 * Backs a category picker: it loads the category tree once, keeps a working copy of the nodes that
 * selection changes and reloads rewrite, and publishes that copy as a Resource through LiveData.
 * The EnterPageType passed in decides the behaviour. Filter and createAd allow one selection at a
 * time, assignOtherCate saves assignments through the repository, and any other type hands the
 * selection back through selectedCategoriesData. Two BehaviorSubjects feed the page type and a
 * refresh flag into LiveData once observe() is called. getCategories must run before
 * onChangeStatus, reloadData or createCategory post, because they write to the lateinit
 * categories.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.setSelect
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.util.Common

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class AssignCategoriesViewModel(
    private val enterPageWithType: EnterPageType,
    private val categoryRepository: CategoryRepository,
) : BaseViewModel() {

    /**
     * Created on the first getCategories call; posting to it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var categories: MutableLiveData<Resource<MutableList<CategoryTreeModel>>>
    /**
     * Working copy of the displayed nodes; the same list instance is cleared, refilled and posted
     * each time, so observers receive one object mutated in place.
     */
    private val tempCategory: MutableList<CategoryTreeModel> = mutableListOf()
    val enterPageWithTypeLiveData = MutableLiveData<EnterPageType>()
    val isNeedToUpdated = MutableLiveData<Boolean>()
    val createCategory = MutableLiveData<Resource<Boolean>>()
    val saveAssignCate = MutableLiveData<Resource<Boolean>>()
    val selectedCategoriesData = MutableLiveData<List<CategoryTreeModel>>()

    /**
     * Rxjava
     */
    private val isNeedToUpdatedSubject = BehaviorSubject.createDefault(false)
    /**
     * The default is replaced in init by the constructor value, so every subscriber receives the
     * real page type as its latest value.
     */
    private val enterPageWithTypeSubject = BehaviorSubject.createDefault(EnterPageType.assignOtherCate)

    init {
        enterPageWithTypeSubject.onNext(enterPageWithType)
    }

    /**
     * Nodes to mark selected once the tree is available; holds the caller's list reference, so the
     * clear() calls below also empty the caller's list.
     */
    private var editCategories: MutableList<CategoryTreeModel> = mutableListOf()

    /**
     * Replaces editCategories on every call, but only the first call creates the LiveData and
     * starts the remote load; later calls return the same instance.
     */
    fun getCategories(editCategories: MutableList<CategoryTreeModel>): MutableLiveData<Resource<MutableList<CategoryTreeModel>>> {
        this.editCategories = editCategories
        if (!::categories.isInitialized) {
            categories = MutableLiveData()
            loadCategoryTree()
        }
        return categories
    }

    fun createCategory(category: String) {
        // Snapshots the current selection so it can be re-applied after the new category forces a
        // reload.
        editCategories.clear()
        editCategories.addAll(tempCategory.filter { it.isSelected })
        disposables += categoryRepository.createCategories(null, category)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                createCategory.postValue(Resource.Loading())
            }.subscribeBy(
                onNext = {
                    if (it?.throwable == null) {
                        // A null throwable in the emitted item counts as success; the saved
                        // selection is pushed into the repository nodes before reloadData copies
                        // them.
                        if (editCategories.isNotEmpty()) {
                            categoryRepository.updateTreeNodeSelected(editCategories)
                            editCategories.clear()
                        }
                        reloadData()

                        // Reaches isNeedToUpdated only if observe() has subscribed to the subject.
                        isNeedToUpdatedSubject.onNext(true)
                        createCategory.postValue(Resource.Success(true))
                    } else {
                        createCategory.postValue(Resource.Failure(it.throwable))
                    }
                },
                onError = {
                    createCategory.postValue(Resource.Failure(it))
                }
            )
    }

    fun onChangeStatus(node: CategoryTreeModel) {
        // In filter and createAd modes a tap on a selected node is ignored, and createAd also
        // ignores nodes with publishedCount 0. Otherwise everything is unselected and the list is
        // rebuilt, so at most one node ends up selected.
        if (enterPageWithType === EnterPageType.filter || enterPageWithType === EnterPageType.createAd) {
            if (node.isSelected) return
            if (enterPageWithType == EnterPageType.createAd && node.value.publishedCount == 0) return
            categoryRepository.unSelectAll()
            tempCategory.apply {
                clear()
                addAll(categoryRepository.categoryNodes)
                // Drops the first node outside filter mode, matching reloadData and
                // loadCategoryTree.
                if (enterPageWithType != EnterPageType.filter) removeAt(0)
            }
        }
        // Toggles the entry matched by id, based on the tapped node's state. In filter and
        // createAd modes the tapped node is unselected at this point, so the entry is always
        // selected.
        tempCategory.firstOrNull { it.value.id == node.value.id }?.let {
            if (!node.isSelected) it.setSelect(true)
            else it.setSelect(false)
        }
        categories.postValue(
            Resource.Success(tempCategory)
        )
    }

    fun reloadData() {
        // No scheduler is set, so onNext runs on the thread the cache emits on; postValue makes
        // that acceptable for LiveData.
        disposables += categoryRepository.getCacheCategoryNodes()
            .subscribeBy(onError = {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            },
                onNext = {
                    tempCategory.clear()
                    tempCategory.addAll(it)
                    if (enterPageWithType != EnterPageType.filter) tempCategory.removeAt(0)
                    categories.postValue(Resource.Success(tempCategory))
                }
            )
    }

    fun onSaveAction(productIds: MutableList<String>) {
        // Uses only the top-level list here; nested selections are gathered below for the assign
        // case.
        val selectedCategories = tempCategory.filter { it.isSelected }
        if (enterPageWithType != EnterPageType.assignOtherCate) {
            selectedCategoriesData.postValue(selectedCategories)
        } else {
            val categoryIds = mutableListOf<String>()
            // Flattens the selected nodes found in each returned group into one list of ids. For
            // example, groups [[A],[B,C]] give ids A, B, C.
            CategoryTreeModelHelper.shared.searchAllSelectedNodes(selectedCategories)
                .forEach {
                    categoryIds.addAll(it.map { it.value.id })
                }

            disposables += categoryRepository.onAssignProductToCategories(
                categoryIds = categoryIds, productIds = productIds
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    saveAssignCate.postValue(Resource.Loading())
                }.subscribeBy(
                    onNext = {
                        saveAssignCate.postValue(Resource.Success(true))
                    },
                    onError = {
                        saveAssignCate.postValue(Resource.Failure(it))
                    }
                )
        }
    }

    /**
     * Empties the repository's node list in place, so later loads and reloads start with no cached
     * nodes.
     */
    fun cleaCacheData() {
        categoryRepository.categoryNodes.clear()
    }

    /**
     * Rxjava
     */

    fun observe() {
        // Both subscriptions are added on every call, so calling observe() twice would duplicate
        // LiveData posts.
        observableNeedToBackRefresh()
        observableEnterPageWithType()
    }

    private fun isNeedToRefreshObservable(): Flowable<Boolean> {
        // A BehaviorSubject replays its latest value, so a new subscriber first receives the
        // current flag.
        return isNeedToUpdatedSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun enterPageWithTypeObservable(): Flowable<EnterPageType> {
        return enterPageWithTypeSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observableNeedToBackRefresh() {
        disposables += isNeedToRefreshObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                Common.d(it.message)
            }, onNext = {
                isNeedToUpdated.postValue(it)
            })
    }

    private fun observableEnterPageWithType() {
        disposables += enterPageWithTypeObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    Common.d(it.message)
                }, onNext = {
                    enterPageWithTypeLiveData.postValue(it)
                })
    }

    /**
     * A null result makes the !! throw, and that exception arrives as onError in loadCategoryTree.
     */
    private fun observeCategory() = categoryRepository.getRemoteCategoryTree()
        .map { it.result!! }
        .toFlowable(BackpressureStrategy.BUFFER)

    /**
     * If the repository cache is empty after the fetch, tempCategory is left as it was and posted
     * unchanged.
     */
    private fun loadCategoryTree() {
        disposables += observeCategory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }
            .subscribeBy(onError = {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            },
                onNext = {
                    loadingStatus.postValue(OutputProtocolType.Success)
                    val catebackup = categoryRepository.categoryNodes
                    if (catebackup.isNotEmpty()) {
                        // Marks the nodes passed to getCategories as selected in the cached tree,
                        // then clears them so they are applied only once.
                        if (editCategories.isNotEmpty()) {
                            CategoryTreeModelHelper.shared.updateTreeNodeSelected(
                                selectedNodes = editCategories,
                                categoryNodes = catebackup
                            )
                            editCategories.clear()
                        }
                        // Copies the cached nodes into the working list; outside filter mode the
                        // first node is then removed.
                        tempCategory.clear()
                        tempCategory.addAll(catebackup)
                        if (enterPageWithType != EnterPageType.filter) tempCategory.removeAt(0)
                    }
                    categories.postValue(Resource.Success(tempCategory))
                }
            )

    }
}
