/*
 * Maps a category tree node to its display label, using the current account's translation of the
 * category name.
 */
package com.garmerel.boutir.activity.product

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.app.App

object BindProductCategoryLabel : Function1<CategoryTreeModel, CharSequence> {
    override fun invoke(it: CategoryTreeModel): CharSequence {
        // Falls back to the raw name when there is no account or the translation is null.
        return App.me.account?.getCategoryTranslation(it.value.name) ?: it.value.name
    }
}
