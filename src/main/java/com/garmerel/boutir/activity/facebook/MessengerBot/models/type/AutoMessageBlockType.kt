/*
 * Lists three kinds of auto-message block: content, notProduct and addedProduct.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class AutoMessageBlockType {
    content,
    notProduct,
    addedProduct
}
