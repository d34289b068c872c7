/*
 * Tree node wrapping a CategoryModel; isAllNode is true when its id equals "all_cats".
 */
package com.garmerel.boutir.activity.product.category.models

import java.io.Serializable

class CategoryTreeModel(value: CategoryModel) :
    TreeNode<CategoryModel>(value), Serializable{
    val isAllNode: Boolean
        get() = value.id == "all_cats"
}
