/*
 * Pairs a section value with its item list, implementing SectionModelType. Setters and both init
 * overloads replace itemArray with a new mutable copy.
 */
package com.garmerel.boutir.model

class SectionModel<Section, ItemType>(var model: Section, itemArray: MutableList<ItemType>) :
    SectionModelType<Section, ItemType> {
    var itemArray: MutableList<ItemType>

    init {
        this.itemArray = itemArray
    }

    /**
     * The getter returns itemArray itself, so later changes to itemArray show through any
     * reference taken from it.
     */
    override var items: List<ItemType>
        get() = itemArray
        set(value) {
            itemArray = value.toMutableList()
        }

    override fun init(original: Section, items: List<ItemType>) {
        model = original
        itemArray = items.toMutableList()
    }

    /**
     * Copies only the model of another SectionModel and ignores that section's own items.
     */
    fun init(original: SectionModel<Section, ItemType>, items: List<ItemType>) {
        model = original.model
        this.itemArray = items.toMutableList()
    }
}
