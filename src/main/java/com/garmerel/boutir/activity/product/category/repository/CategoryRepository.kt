/*
 * Keeps an in-memory list of category tree nodes and wraps the remote category calls. Each call
 * that returns a non-null category result rebuilds that list through onHandleDataUpdate. Create
 * and modify first run validateData, which emits the accepted name or an error before any network
 * request. Selection, status and search operations hand the same list to CategoryTreeModelHelper,
 * so they act on whatever the last remote update built.
 */
package com.garmerel.boutir.activity.product.category.repository

import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.createCategory
import com.garmerel.boutir.manager.rx.deleteCategory
import com.garmerel.boutir.manager.rx.getAccountItems
import com.garmerel.boutir.manager.rx.getCategoryTree
import com.garmerel.boutir.manager.rx.modifyCategory
import com.garmerel.boutir.manager.rx.onAssignProductsToCategory
import com.garmerel.boutir.manager.rx.reorderCategories
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import java.util.HashMap

class CategoryRepository {

    /**
     * Shared, mutable and filled in place: holders of this reference see each rebuild, and it
     * stays empty until a remote response carries a result.
     */
    val categoryNodes: MutableList<CategoryTreeModel> = mutableListOf()

    /**
     * Emits this same list instance, not a snapshot, so later rebuilds show through it.
     */
    fun getCacheCategoryNodes(): Observable<List<CategoryTreeModel>> {
        return Observable.just(categoryNodes)
    }

    fun getRemoteCategoryTree(): Observable<DataRepository.SingleResponse<CategoryModel>> {
        return RxServiceFactory.shared.getCategoryTree()
            .doOnNext { response ->
                response.result?.let(::onHandleDataUpdate)
            }
    }

    /**
     * Wraps the rebuilt list with the response's throwable; when result is null the list keeps its
     * previous contents, possibly empty, but is still emitted.
     */
    fun getRemoteCategoryTrees(): Observable<DataRepository.ListResponse<CategoryTreeModel>> {
        return RxServiceFactory.shared.getCategoryTree()
            .map { response ->
                response.result?.let(::onHandleDataUpdate)
                DataRepository.ListResponse(
                    this.categoryNodes,
                    "",
                    response.throwable
                )
            }
    }

    /**
     * Duplicate checks use the parent's own id as editCateId, and a null parent means the
     * top-level list is checked and no parent id is sent.
     */
    fun createCategories(currentNode: CategoryTreeModel?, name: String): Observable<DataRepository.SingleResponse<CategoryModel>> {
        return validateData(name, currentNode?.value?.id, currentNode).flatMap {
            RxServiceFactory.shared.createCategory(
                currentNode?.value?.id,
                it
            ).doOnNext { response ->
                response.result?.let(::onHandleDataUpdate)
            }
        }
    }

    fun getProducts(params: HashMap<String, String>): Observable<DataRepository.SingleResponse<ProductListResult>> {
        // Only the first element of the pair from getAccountItems is passed on.
        return RxServiceFactory.shared.getAccountItems(params).map { it.first }
    }

    fun onAssignProductToCategories(categoryIds: MutableList<String>, productIds: MutableList<String>): Observable<Pair<Boolean, BTThrowable?>> {
        return RxServiceFactory.shared.onAssignProductsToCategory(categoryIds, productIds)
    }

    fun onSearchNode(node: CategoryTreeModel): CategoryTreeModel? {
        return CategoryTreeModelHelper.shared.onSearchNode(node, categoryNodes)
    }

    fun onChangeCategoryNodeStatus(node: CategoryTreeModel) {
        CategoryTreeModelHelper.shared.updateNodeStatus(node, categoryNodes)
    }

    fun updateTreeNodeSelected(selectedNodes: MutableList<CategoryTreeModel>) {
        CategoryTreeModelHelper.shared.updateTreeNodeSelected(selectedNodes, categoryNodes)
    }

    fun onUpdateNodeInfo(node: CategoryTreeModel) {
        CategoryTreeModelHelper.shared.updateNodeInfo(node, categoryNodes)
    }

    fun unSelectAll() {
        CategoryTreeModelHelper.shared.unSelectAll(categoryNodes)
    }

    fun reorderCategories(categoryId: String, tempCategory: List<CategoryModel>): Observable<DataRepository.SingleResponse<CategoryModel>> {
        // The ids are sent in the order of tempCategory, which defines the new ordering.
        val list = tempCategory.map { it.id }
        return RxServiceFactory.shared.reorderCategories(categoryId, list).doOnNext { response ->
            response.result?.let(::onHandleDataUpdate)
        }
    }

    fun deleteCategories(categoryId: String): Observable<DataRepository.SingleResponse<CategoryModel>> {
        return RxServiceFactory.shared.deleteCategory(categoryId).doOnNext { response ->
            response.result?.let(::onHandleDataUpdate)
        }
    }

    fun modifyCategory(category: CategoryTreeModel, isVisible: Boolean, name: String): Observable<DataRepository.SingleResponse<CategoryModel>> {
        // doOnNext sits after flatMap, so a validation error skips both the request and the
        // rebuild.
        return validateData(name, category.value.id, category).flatMap {
            RxServiceFactory.shared.modifyCategory(category.value.id, isVisible, name)
        }.doOnNext { response ->
            response.result?.let(::onHandleDataUpdate)
        }
    }

    /**
     * Rules are checked in order: an empty name fails as Empty, then any comma fails as
     * NotValidated (for example "a,b"), then a name already used in the chosen scope fails as
     * Duplicated.
     */
    private fun validateData(name: String, editCateId: String?, currentNode: CategoryTreeModel?): Observable<String> {
        return when {
            name.isEmpty() -> {
                Observable.error(ValidateThrowable(ValidateErrorType.Empty.identifier))
            }
            name.contains(",") -> {
                Observable.error(ValidateThrowable(ValidateErrorType.NotValidated.identifier))
            }
            else -> {
                val duplicated = when {
                    // A non-root node is a parent: only its direct children are compared, so equal
                    // names under other parents are allowed.
                    currentNode != null && !currentNode.isRoot -> currentNode.children.filter { node ->
                        node.value.name == name && node.value.id != editCateId
                    }
                    // For the root, the top-level list is compared but the "all_cats" entry is
                    // ignored.
                    currentNode != null && currentNode.isRoot -> categoryNodes.filter { model ->
                        model.value.name == name && model.value.id != editCateId && model.value.id != "all_cats"
                    }
                    else -> categoryNodes.filter { model ->
                        model.value.name == name && model.value.id != editCateId
                    }
                }
                if (duplicated.isNotEmpty()) Observable.error(ValidateThrowable(ValidateErrorType.Duplicated.identifier))
                else Observable.just(name)
            }
        }
    }

    private fun onHandleDataUpdate(data: CategoryModel) {
        // Rebuilt in place rather than replaced, so the list reference given out earlier stays
        // valid.
        categoryNodes.clear()
        categoryNodes.addAll(CategoryTreeModelHelper.shared.createTrees(data.children))
        val model = data.copy()
        // A copy of the parent model is inserted as the first entry ahead of the trees built from
        // its children.
        categoryNodes.add(0, CategoryTreeModel(model))
        // The head entry's children are emptied so it does not repeat the tree that follows it.
        categoryNodes.first().children.clear()
    }
}
