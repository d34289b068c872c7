/*
 * Builds CategoryTreeModel trees that mirror nested CategoryModel lists and keeps their selection
 * in step. Nodes in separate trees are matched by category id, so a change made on a copy is
 * applied to the node with the same id in categoryNodes. Selection changes go through setSelect,
 * and searchNodeMap and searchAllSelectedNodes read the result back as the deepest selected nodes
 * or as root-to-node paths.
 */
package com.garmerel.boutir.activity.product.category.models

class CategoryTreeModelHelper {

    companion object {
        /**
         * Single shared instance, created on first access through the Holder object.
         */
        val shared: CategoryTreeModelHelper by lazy {
            Holder.INSTANCE
        }
    }

    private object Holder {
        val INSTANCE = CategoryTreeModelHelper()
    }

    /**
     * Builds one tree per top-level model in input order; every node gets the same isSelected
     * value, and CategoryModel.isSelected is not read.
     */
    fun createTrees(categories: List<CategoryModel>, isSelected: Boolean = false): List<CategoryTreeModel> {
        val trees: MutableList<CategoryTreeModel> = mutableListOf()
        categories.forEach { model ->
            trees.add(createCategoryNode(model, isSelected))
        }
        return trees
    }

    fun createCategoryNode(categoryModel: CategoryModel, isSelected: Boolean = false): CategoryTreeModel {
        val node = CategoryTreeModel(categoryModel)
        node.isSelected = isSelected
        categoryModel.children.forEach { childModel ->
            node.addChild(createCategoryNode(childModel, isSelected))
        }
        return node
    }

    /**
     * Applies node's selection through setSelect to the node with the same id in categoryNodes;
     * does nothing if no id matches.
     */
    fun updateNodeStatus(node: CategoryTreeModel, categoryNodes: MutableList<CategoryTreeModel>) {
        this.onSearchNode(node, categoryNodes)?.also {tree ->
            tree.setSelect(node.isSelected)
        }
    }

    /**
     * Replaces only the matched node's value; its existing child nodes stay as they are.
     */
    fun updateNodeInfo(node: CategoryTreeModel, categoryNodes: MutableList<CategoryTreeModel>) {
        this.onSearchNode(node, categoryNodes)?.also {tree ->
            tree.value = node.value
        }
    }

    /**
     * For each selected root, collects its deepest selected nodes and selects the same ids in
     * categoryNodes, which also selects their ancestors. Example: selected root A with selected
     * leaf B gives [[B]], so B and A become selected.
     */
    fun updateTreeNodeSelected(selectedNodes: MutableList<CategoryTreeModel>, categoryNodes: MutableList<CategoryTreeModel>) {
        val trees = this.searchAllNodeMap(selectedNodes, true)
        trees.forEach { list ->
            list.forEach { node ->
                this.updateNodeStatus(node, categoryNodes)
            }
        }
    }

    /**
     * Deselecting a root through setSelect clears every descendant; roots not already selected are
     * skipped along with their subtrees.
     */
    fun unSelectAll(categoryNodes: MutableList<CategoryTreeModel>) {
        categoryNodes.forEach { tree ->
            if (tree.isSelected) {
                tree.setSelect(false)
            }
        }
    }

    private fun searchAllNodeMap(rootNodes: MutableList<CategoryTreeModel>, isCheckSelected: Boolean = false): List<List<CategoryTreeModel>> {
        val trees: MutableList<List<CategoryTreeModel>> = mutableListOf()
        rootNodes.forEach { node ->
            if (isCheckSelected) {
                if (node.isSelected) {
                    trees.add(this.searchNodeMap(node, isCheckSelected))
                }
            } else {
                trees.add(this.searchNodeMap(node, isCheckSelected))
            }
        }
        return trees
    }

    /**
     * Returns one root-to-node path for each selected node that has no selected child, visiting
     * depth first; unselected top-level nodes are ignored. Example: selected A with selected leaf
     * B and selected C with no selected children gives [[A, B], [A, C]].
     */
    @Suppress("UNCHECKED_CAST")
    fun searchAllSelectedNodes(nodes: List<CategoryTreeModel>): List<List<CategoryTreeModel>> {
        val selectedNodes: MutableList<List<CategoryTreeModel>> = mutableListOf()
        val subNodes: MutableList<CategoryTreeModel> = nodes.toMutableList()
        while (subNodes.isNotEmpty()) {
            subNodes.first().also {node ->
                subNodes.remove(node)
                if (node.isSelected) {
                    val childrenSelectedNodes = node.children
                        .filter { it.isSelected }
                    if (childrenSelectedNodes.isNotEmpty()) {
                        subNodes.addAll(0, childrenSelectedNodes as List<CategoryTreeModel>)
                    } else {
                        // searchAllParent lists the nearest parent first, so reversing puts the
                        // root first.
                        selectedNodes.add(node.searchAllParent().reversed().plus(node))
                    }
                }
            }
        }
        return selectedNodes
    }


    /**
     * Checks roots in order and returns the first match by id, or null.
     */
    fun onSearchNode(node: CategoryTreeModel, categoryNodes: MutableList<CategoryTreeModel>): CategoryTreeModel? {
        var result: CategoryTreeModel? = null
        categoryNodes.forEach { rootNode ->
            rootNode.search(node)?.also {
                result = it
                return result
            }
        }
        return result
    }

    /**
     * Follows the first selected child at each level and returns the node where that chain ends. A
     * leaf input is returned only if it is selected, and a non-leaf with no selected child is
     * returned as it is. Example: A, then selected B, then selected leaf C returns C.
     */
    fun filterSelectedChildNode(node: CategoryTreeModel?): CategoryTreeModel? {
        var currentNode: CategoryTreeModel? = node
        var nextNode: CategoryTreeModel?
        if (currentNode?.isLeaf == true) {
            return if (currentNode.isSelected) currentNode else null
        }

        while (currentNode != null) {
            nextNode = currentNode.children.firstOrNull { it.isSelected } as? CategoryTreeModel
            if (nextNode == null) {
                break
            }

            if (nextNode.isLeaf) {
                currentNode = nextNode
                break
            }

            currentNode = nextNode
        }
        return currentNode
    }

    // 只有末梢節點才配有選擇
    private fun searchNodeMap(node: CategoryTreeModel, isCheckSelected: Boolean = false): MutableList<CategoryTreeModel> {
        // Without isCheckSelected this collects every leaf under node. With it, a non-leaf with no
        // selected child is itself added as the end point, and a leaf is added only when selected.
        val selected: MutableList<CategoryTreeModel> = mutableListOf()
        if (!node.isLeaf) {
            if (isCheckSelected) {
                val selectedChildren = node.children.filter { it.isSelected }
                if (selectedChildren.isEmpty()) {
                    selected.add(node)
                } else {
                    selectedChildren.forEach {
                        selected.addAll(this.searchNodeMap(it as CategoryTreeModel, isCheckSelected))
                    }
                }
            } else {
                node.children.forEach {
                    selected.addAll(this.searchNodeMap(it as CategoryTreeModel, isCheckSelected))
                }
            }
        } else {
            if (isCheckSelected) {
                if (node.isSelected) {
                    selected.add(node)
                }
            } else {
                selected.add(node)
            }
        }
        return selected
    }
}
