/*
 * Labels a product option type by its raw name, with no translation applied.
 */
package com.garmerel.boutir.activity.product

import com.garmerel.boutir.model.ItemOptionType

object ProductOptionNameLabel : Function1<ItemOptionType, CharSequence> {
    override fun invoke(it: ItemOptionType): CharSequence = it.name
}
