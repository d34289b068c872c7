/*
 * Pin, unpin or move actions on a list position.
 */
package com.garmerel.boutir.activity.product.adapter

sealed class ItemAction {
    class Pin(val position: Int) : ItemAction()
    class Unpin(val position: Int) : ItemAction()
    class Move(val position:Int)  : ItemAction()
}
