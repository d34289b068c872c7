/*
 * Does the same id selection as CategoryIdSelector: the node value's id, untranslated.
 */
package com.garmerel.boutir.activity.product

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel

object CategoryIdSelector2 : Function1<CategoryTreeModel, CharSequence> {
    override fun invoke(it: CategoryTreeModel): CharSequence = it.value.id
}
