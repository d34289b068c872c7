/*
 * Serializable interest tree node; walking down from a node sets every descendant's parentName to
 * its direct parent's name.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class InterestsModel (var id: String = "", var name: String = "", var parentName: String = "", var children: List<InterestsModel> = emptyList()): Serializable {

    fun onUpdateParentName(isSetName: Boolean = false) {
        if (children.isNotEmpty()) children.forEach {
            updateChildParentName(it, name)
        }
    }

    /* 迭代該 InterestsModel ，將這個 item 底下所有 children 的 parentName 改掉 */
    private fun updateChildParentName(childItem: InterestsModel, parentName: String) {
        childItem.parentName = parentName
        if (childItem.children.isNotEmpty()) childItem.children.forEach {
            // Each level passes its own name down: root A, child B, grandchild C gives
            // B.parentName A, C.parentName B.
            it.updateChildParentName(it, childItem.name)
        }
    }
}
