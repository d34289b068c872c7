/*
 * Tree extensions for search by id, listing ancestors, and selection that spreads up on select and
 * down on deselect.
 */
@file:JvmName("CategoryTreeModelHelperKt")

package com.garmerel.boutir.activity.product.category.models

/**
 * Preorder search by id, starting with this node; returns the first match or null.
 */
fun CategoryTreeModel.search(node: CategoryTreeModel): CategoryTreeModel? {
    if (node.value.id == this.value.id) return this

    this.children.forEach {
        val child = (it as? CategoryTreeModel)?.search(node)
        if (child != null) {
            return child
        }
    }
    return null
}

/**
 * Ancestors, nearest first, stopping at the first parent that is not a CategoryTreeModel; empty
 * for a node with no parent.
 */
fun CategoryTreeModel.searchAllParent(): List<CategoryTreeModel> {
    val tree: MutableList<CategoryTreeModel> = mutableListOf()
    if (this.parent == null) return tree

    var parentNode = this.parent as? CategoryTreeModel
    if (parentNode != null) {
        tree.add(parentNode)
    }
    while (parentNode?.parent as? CategoryTreeModel != null) {
        parentNode = parentNode.parent as? CategoryTreeModel
        if (parentNode != null) {
            tree.add(parentNode)
        }
    }
    return tree
}

/**
 * Selecting marks this node and every ancestor. Deselecting a root clears all descendants, while a
 * non-root clears only the subtrees of its selected children; ancestors stay selected.
 */
fun CategoryTreeModel.setSelect(isSelected: Boolean) {
    this.isSelected = isSelected
    if (!isSelected) {
        when {
            this.isRoot -> {
                this.children.forEach {
                    (it as? CategoryTreeModel)?.setAllChildStatus(isSelected)
                }
            }
            else -> {
                val selectedChildren = this.children.filter { it.isSelected }
                if (selectedChildren.isNotEmpty()) {
                    selectedChildren.forEach {
                        (it as? CategoryTreeModel)?.setAllChildStatus(isSelected)
                    }
                }
            }
        }
    } else {
        if (this.isRoot) return
        var next = this.parent
        while (next != null) {
            next.isSelected = isSelected
            next = next.parent
        }
    }
}

/**
 * With true only this node changes; with false the whole subtree is cleared.
 */
private fun CategoryTreeModel.setAllChildStatus(isSelected: Boolean) {
    this.isSelected = isSelected
    if (isSelected) return
    this.children.forEach {
        (it as? CategoryTreeModel)?.setAllChildStatus(isSelected)
    }
}
