/*
 * Drag flags; canDrag stays false until enableDragBehavior sets it.
 */
package com.garmerel.boutir.widget.recycler

class DragBehavior {

    @get:JvmName("canLongPressToDrag")
    var canLongPressToDrag: Boolean = true
    @get:JvmName("canDrag")
    var canDrag: Boolean = false
}
