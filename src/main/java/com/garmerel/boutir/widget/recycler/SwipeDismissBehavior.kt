/*
 * Holds the swipe switches that SimpleItemTouchHelperCallback reads; swiping starts off and
 * fade-out starts on.
 */
package com.garmerel.boutir.widget.recycler

class SwipeDismissBehavior {
    @get:JvmName("canSwipeLeft")
    var canSwipeLeft: Boolean = false
    @get:JvmName("canSwipeRight")
    var canSwipeRight: Boolean = false
    @get:JvmName("canSwipe")
    var canSwipe: Boolean = false
    var isSwipeFadeOutEnabled: Boolean = true
}
