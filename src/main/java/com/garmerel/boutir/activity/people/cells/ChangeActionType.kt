/*
 * Two kinds of change action, recentSignal and orderHistory.
 */
package com.garmerel.boutir.activity.people.cells

enum class ChangeActionType {
    recentSignal, orderHistory;
}
