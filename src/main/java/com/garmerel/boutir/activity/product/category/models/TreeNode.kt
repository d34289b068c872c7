/*
 * Generic serializable tree node holding a value, mutable children, a parent back-link and a
 * selection flag.
 */
package com.garmerel.boutir.activity.product.category.models

import java.io.Serializable

open class TreeNode<T>(var value: T) : Serializable {

  var children: MutableList<TreeNode<T>> = arrayListOf()
  var parent: TreeNode<T>? = null
  var isSelected: Boolean = false

  val isRoot: Boolean
    get() = parent == null

  val isLeaf: Boolean
    get() = children.isEmpty()

  /**
   * Counts the steps up through parents, so a root is 0 and a grandchild is 2.
   */
  val level: Int
    get() = parent?.let { it.level + 1 } ?: 0

  fun addChild(node: TreeNode<T>) {
    children.add(node)
    node.parent = this
  }

}
