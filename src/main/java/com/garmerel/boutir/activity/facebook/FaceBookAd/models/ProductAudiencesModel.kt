/*
 * Serializable product audience tree node whose descendants get parentName set to their immediate
 * parent's name by a recursive walk.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class ProductAudiencesModel (var id: String = "", var name: String = "", var parentName: String = "", var children: List<ProductAudiencesModel> = emptyList()): Serializable {
    fun onUpdateParentName(isSetName: Boolean = false) {
        if (children.isNotEmpty()) children.forEach {
            updateChildParentName(it, name)
        }
    }

    /* 迭代該 ProductAudiencesModel ，將這個 item 底下所有 children 的 parentName 改掉 */
    private fun updateChildParentName(childItem: ProductAudiencesModel, parentName: String) {
        childItem.parentName = parentName
        if (childItem.children.isNotEmpty()) childItem.children.forEach {
            // Nodes are edited in place through their var parentName; a node with no children ends
            // the recursion.
            it.updateChildParentName(it, childItem.name)
        }
    }
}
