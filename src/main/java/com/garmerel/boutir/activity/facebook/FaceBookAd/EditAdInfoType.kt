/*
 * Names the four ad or item text fields the edit page can change.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

enum class EditAdInfoType(val identifier: String) {
    editAdName("editAdName"),
    editAdDesc("editAdDesc"),
    editItemName("editItemName"),
    editItemDesc("editItemDesc")
}
