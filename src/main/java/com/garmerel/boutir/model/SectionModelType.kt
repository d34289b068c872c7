/*
 * Contract for a section that carries a list of items and can be reset from a section value plus
 * items.
 */
package com.garmerel.boutir.model

interface SectionModelType<Section, ItemType> {
    var items: List<ItemType>
    fun init(original: Section, items: List<ItemType>): Unit
}
