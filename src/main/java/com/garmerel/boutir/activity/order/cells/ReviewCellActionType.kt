/*
 * Lists the tap actions that ReviewCell reports through its action callback.
 */
package com.garmerel.boutir.activity.order.cells

enum class ReviewCellActionType {
    openItemImage,
    addReplyComment,
    editComment,
}
