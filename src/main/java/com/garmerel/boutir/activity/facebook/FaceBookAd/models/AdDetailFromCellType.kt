/*
 * Lists the cell kinds of an ad detail form, each with an identifier equal to its own name.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

enum class AdDetailFromCellType(val identifier: String) {
    normal("normal"),
    writeAdName("writeAdName"),
    writeAdDesc("writeAdDesc"),
    editProduct("editProduct"),
    productHeaderType("productHeaderType")
}
