/*
 * Tree node for a custom audience that can push parent names down its subtree; the children lists
 * are read-only, but the nodes in them are changed in place.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class CustomAudiencesExModel(
    var id: String = "",
    var name: String = "",
    var parentName: String = "",
    var children: List<CustomAudiencesExModel> = listOf()

): Serializable{
    /**
     * Direct children get this node's parentName, not its name, while deeper levels get their
     * immediate parent's name; e.g. root parentName "P", child "B", grandchild "C" gives
     * B.parentName="P" and C.parentName="B".
     */
    fun onUpdateParentName(isSetName : Boolean = false) {
        if(this.children.isNotEmpty()){
            for (item in this.children){
                updateChildParentName(item,this.parentName)
            }
        }
    }

    // Sets the child's parent name, then passes the child's own name down to its children recursively
    private fun updateChildParentName(childItem: CustomAudiencesExModel, parentName: String) {
        childItem.parentName = parentName

        if(childItem.children.isNotEmpty()){

            for (item in childItem.children){

                item.updateChildParentName(item,childItem.name)
            }
        }
    }
}
