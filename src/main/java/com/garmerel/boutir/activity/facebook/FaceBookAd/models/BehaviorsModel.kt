/*
 * A tree node of behavior categories; onUpdateParentName walks the subtree so that each
 * descendant's parentName holds the name of its direct parent.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class BehaviorsModel(
    var id: String = "",
    var name: String = "",
    var parentName: String = "",
    var children: List<BehaviorsModel> = emptyList()
) : Serializable {
    /**
     * Only descendants are rewritten; the parentName of the node it is called on stays as it is.
     */
    fun onUpdateParentName(isSetName: Boolean = false) {
        if (children.isNotEmpty()) {
            for (model in children) {
                updateChildParentName(model, this.name)
            }
        }
    }

    private fun updateChildParentName(childItem: BehaviorsModel, parentName: String) {
        childItem.parentName = parentName

        if (childItem.children.isNotEmpty()) {
            for (model in childItem.children) {
                model.updateChildParentName(model, childItem.name)
            }
        }
    }
}
