/*
 * Backs a screen that lists the children of one category node, lets the user select them, and
 * either hands the selection back or assigns products to it. The displayed children live in
 * tempCategory and reach the UI through the categories LiveData, which getCategories creates
 * lazily and fills. Selection changes and category creation go through the repository, and then
 * the node is looked up again so the list shows its current children. Two BehaviorSubjects carry
 * the page type and a needs-update flag, and observe relays their values into LiveData, so those
 * LiveData emit only after observe runs.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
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

class AssignSubCateViewModel(
    private val categoryNodeModel: CategoryTreeModel,
    private val enterPageWithType: EnterPageType,
    private val categoryRepository: CategoryRepository
) : BaseViewModel() {

    /**
     * Created only by getCategories, but onChangeStatus and reloadData post to it, so
     * getCategories must be called first or the lateinit access throws.
     */
    private lateinit var categories: MutableLiveData<Resource<List<CategoryTreeModel>>>
    /**
     * Children of editCategoryNodeModel as currently shown; the same list instance is posted each
     * time, so later edits to it are visible through categories.
     */
    private val tempCategory = mutableListOf<CategoryTreeModel>()
    /**
     * Starts as the constructor node and is replaced by the repository's copy after each
     * successful lookup, so later reads see the current tree.
     */
    private var editCategoryNodeModel: CategoryTreeModel = categoryNodeModel

    /** Page type from cate page **/
    var enterPageWithTypeLiveData = MutableLiveData<EnterPageType>()

    /** When user click on item, click is go sub cate or not **/
    var isGoSubCategoryPage = true
    val isNeedToUpdated = MutableLiveData<Boolean>()
    val createCategory = MutableLiveData<Resource<Boolean>>()
    val saveAssignCate = MutableLiveData<Resource<Boolean>>()
    val selectedCategoriesData = MutableLiveData<List<CategoryTreeModel>>()
    /**
     * Snapshot of the selected nodes taken before a create call, used to restore the selection
     * once the call succeeds.
     */
    private var editProductCateTrees = mutableListOf<CategoryTreeModel>()

    /*** Rx subject ***/
    private val isNeedToUpdatedSubject =
        BehaviorSubject.createDefault(false)

    /**
     * Starts at assignOtherCate, but init pushes the constructor's type at once, and a
     * BehaviorSubject replays only its latest value, so subscribers receive the real page type.
     */
    private val enterPageWithTypeSubject =
        BehaviorSubject.createDefault(EnterPageType.assignOtherCate)

    init {
        enterPageWithTypeSubject.onNext(enterPageWithType)
    }

    /**
     * Get list of category
     * */
    fun getCategories(): MutableLiveData<Resource<List<CategoryTreeModel>>> {
        if (!this::categories.isInitialized) {
            categories = MutableLiveData()
            loadCategory()
        }

        return categories
    }

    /**
     * Select and unselect the cate
     *
     * @param node category model
     * */
    fun onChangeStatus(node: CategoryTreeModel) {
        // Filter and createAd pages allow one selection: tapping a selected node does nothing, and
        // any other tap clears all selections before selecting the new node.
        if (enterPageWithType == EnterPageType.filter || enterPageWithType == EnterPageType.createAd) {
            if (node.isSelected) {
                return
            }

            // On createAd, nodes with a published count of zero cannot be selected.
            if (enterPageWithType == EnterPageType.createAd &&
                node.value.publishedCount == 0) {
                return
            }

            // Unselect all category
            categoryRepository.unSelectAll()
            // Re-reads the node after clearing, so tempCategory is rebuilt from the repository's
            // current children; if the lookup returns null, the old list stays.
            val model = categoryRepository.onSearchNode(editCategoryNodeModel)
            if (model != null) {
                editCategoryNodeModel = model
                tempCategory.clear()
                tempCategory.addAll(model.children!! as List<CategoryTreeModel>)
            }
        }

        // Matches by id, so node may be a different instance from the listed one. The new state is
        // the opposite of node.isSelected; on filter and createAd pages node is unselected here,
        // so this always selects. With no match nothing toggles, but the list is still posted and
        // the update flag raised.
        val model = tempCategory.firstOrNull { it.value.id == node.value.id }
        if (node.isSelected) {
            model?.setSelect(false)
        } else {
            model?.setSelect(true)
        }

        categories.postValue(Resource.Success(tempCategory))
        if (model != null) {
            categoryRepository.onChangeCategoryNodeStatus(model)
        }

        // Need to update the UI
        isNeedToUpdatedSubject.onNext(true)
    }

    /**
     * Create category
     *
     * @param category name of the category to create
     * */
    fun createCategory(category: String) {
        // The selection is captured before creating, so it can be reapplied with
        // updateTreeNodeSelected after success.
        editProductCateTrees.clear()
        editProductCateTrees.addAll(categoryRepository.categoryNodes.filter {
            it.isSelected
        }.toMutableList())

        // The new category is created under the constructor node, not under editCategoryNodeModel.
        disposables += categoryRepository.createCategories(
            categoryNodeModel,
            category
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                createCategory.postValue(Resource.Loading())
            }
            .subscribeBy(
                onError = {
                    createCategory.postValue(Resource.Failure(it))
                },
                onNext = {
                    if (it.throwable != null) {
                        createCategory.postValue(Resource.Failure(it.throwable))
                    } else {
                        if (editProductCateTrees.isNotEmpty()) {
                            categoryRepository.updateTreeNodeSelected(editProductCateTrees)
                        }

                        // reloadData re-reads the node, so the new category appears in the list.
                        reloadData()
                        createCategory.postValue(Resource.Success(true))
                    }
                }
            )
    }

    /**
     * Assign product to category
     *
     * @param productIds ids of the products to assign
     * */
    fun onSaveAction(productIds: List<String>) {
        val editedNode = categoryRepository.categoryNodes.filter {
            it.isSelected
        }.toList()

        // Pages other than assignOtherCate only hand the selected nodes back through
        // selectedCategoriesData, with no repository call.
        if (enterPageWithType != EnterPageType.assignOtherCate) {
            // To filter page
            selectedCategoriesData.postValue(editedNode)

        } else {
            // Assign product to category
            val categoryIds = mutableListOf<String>()
            // searchAllSelectedNodes yields collections of nodes; their ids are flattened into one
            // list for the assign call.
            CategoryTreeModelHelper.shared.searchAllSelectedNodes(editedNode).forEach { value ->
                categoryIds += value.map { it.value.id }
            }

            disposables += categoryRepository.onAssignProductToCategories(
                categoryIds,
                productIds.toMutableList()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    saveAssignCate.postValue(Resource.Loading())
                }
                .subscribeBy(
                    onError = {
                        saveAssignCate.postValue(Resource.Failure(it))
                    },
                    onNext = {
                        saveAssignCate.postValue(Resource.Success(true))
                    }
                )
        }
    }

    /**
     * Start to observe the view model
     * */
    fun observe() {
        // Each call adds new subscriptions to disposables, so calling it twice relays every value
        // twice.
        observableNeedToBackRefresh()
        observableEnterPageWithType()
    }

    /**
     * Reload the data
     * */
    fun reloadData() {
        // If the node is not found, nothing is reloaded and no update is signalled.
        categoryRepository.onSearchNode(editCategoryNodeModel)?.let {
            editCategoryNodeModel = it
            isNeedToUpdatedSubject.onNext(true)
            loadCategory()
        }
    }

    private fun loadCategory() {
        // Decides what a tap does. On filter pages it opens sub categories when the node is not a
        // leaf; elsewhere only when level < 1, so level 0 gives true and level 1 gives false.
        isGoSubCategoryPage = if (enterPageWithType == EnterPageType.filter) {
            !editCategoryNodeModel.isLeaf
        } else {
            editCategoryNodeModel.level < 1
        }

        // Null children leave both the shown list and the LiveData unchanged.
        editCategoryNodeModel.children?.let { children ->
            tempCategory.clear()
            tempCategory.addAll(children as List<CategoryTreeModel>)
            categories.postValue(Resource.Success(tempCategory))
        }
    }

    /*** Need to update the UI **/
    private fun isNeedToRefreshObservable(): Flowable<Boolean> {
        // BUFFER keeps every emitted value until the main-thread subscriber consumes it.
        return isNeedToUpdatedSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun enterPageWithTypeObservable(): Flowable<EnterPageType> {
        return enterPageWithTypeSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observableNeedToBackRefresh() {
        disposables += isNeedToRefreshObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    isNeedToUpdated.postValue(it)
                }
            )
    }

    private fun observableEnterPageWithType() {
        disposables += enterPageWithTypeObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    enterPageWithTypeLiveData.postValue(it)
                }
            )
    }
}
