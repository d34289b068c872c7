/*
 * Models a tree of family-status options and stamps each descendant's parentName by walking down
 * from the node that onUpdateParentName is called on.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

data class FamilyStatusesModel(
    var id: String = "",
    var name: String = "",
    var parentName: String = "",
    var children: List<FamilyStatusesModel> = listOf() ): java.io.Serializable {

    // Sets each descendant's parentName to the name of its direct parent
    fun onUpdateParentName(isSetName: Boolean = false){
        if(children.isNotEmpty()) children.forEach { updateChildParentName(it,name) }
    }

    private fun updateChildParentName(childItem: FamilyStatusesModel, parentName: String){
        childItem.parentName = parentName
        if(childItem.children.isNotEmpty())
            childItem.children.forEach {
                // Each level passes its own name down: root A with child B and grandchild C gives
                // B.parentName A and C.parentName B, while A's own parentName is left unchanged.
                it.updateChildParentName(it,childItem.name)
            }
    }
}
