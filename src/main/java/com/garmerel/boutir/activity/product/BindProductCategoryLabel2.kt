/*
 * Gives the same label as BindProductCategoryLabel: the category name, translated through the
 * current account.
 */
package com.garmerel.boutir.activity.product

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.app.App

object BindProductCategoryLabel2 : Function1<CategoryTreeModel, CharSequence> {
    override fun invoke(it: CategoryTreeModel): CharSequence {
        // Both a null account and a null translation yield the untranslated name.
        return App.me.account?.getCategoryTranslation(it.value.name) ?: it.value.name
    }
}
