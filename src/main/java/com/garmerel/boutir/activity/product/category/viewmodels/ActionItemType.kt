/*
 * Declares six plain constants with no fields or methods of their own.
 */
package com.garmerel.boutir.activity.product.category.viewmodels

enum class ActionItemType {
    normal,
    publish,
    unplish,
    delete,
    addOther,
    moveFrom,
}
