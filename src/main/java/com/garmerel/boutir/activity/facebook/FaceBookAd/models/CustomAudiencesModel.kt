/*
 * Tree node for a custom audience; onUpdateParentName walks the subtree depth-first and sets every
 * descendant's parentName to its direct parent's name, changing the nodes in place.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class CustomAudiencesModel(
    var id: String = "",
    var name: String = "",
    var parentName: String = "",
    var children: List<CustomAudiencesModel> = listOf()

): Serializable{
    /**
     * Example: root "A" with child "B" and grandchild "C" gives B.parentName="A" and
     * C.parentName="B"; a node without children is left unchanged.
     */
    fun onUpdateParentName(isSetName : Boolean = false) {
        if(this.children.isNotEmpty()){
            for (item in this.children){
                updateChildParentName(item,this.name)
            }
        }
    }

    // Sets the child's parent name, then passes the child's own name down to its children recursively
    private fun updateChildParentName(childItem: CustomAudiencesModel, parentName: String) {
        childItem.parentName = parentName

        if(childItem.children.isNotEmpty()){

            for (item in childItem.children){

                item.updateChildParentName(item,childItem.name)
            }
        }
    }
}
