/*
 * Serializable life event tree node; onUpdateParentName walks its subtree, writing into each
 * descendant the name of its direct parent.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class LifeEventsModel (var id: String = "", var name: String = "", var parentName: String = "", var children: List<LifeEventsModel> = emptyList()): Serializable {

    fun onUpdateParentName(isSetName: Boolean = false) {
        if (children.isNotEmpty()) children.forEach {
            updateChildParentName(it, name)
        }
    }

    /* 迭代該 LifeEventsModel ，將這個 item 底下所有 children 的 parentName 改掉 */
    private fun updateChildParentName(childItem: LifeEventsModel, parentName: String) {
        childItem.parentName = parentName
        if (childItem.children.isNotEmpty()) childItem.children.forEach {
            // Recursion depth follows tree depth; the node onUpdateParentName is called on keeps
            // its own parentName unchanged.
            it.updateChildParentName(it, childItem.name)
        }
    }
}
