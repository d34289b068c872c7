/*
 * Picks a category tree node's id from its value and returns it unchanged.
 */
package com.garmerel.boutir.activity.product

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel

object CategoryIdSelector : Function1<CategoryTreeModel, CharSequence> {
    override fun invoke(it: CategoryTreeModel): CharSequence = it.value.id
}
