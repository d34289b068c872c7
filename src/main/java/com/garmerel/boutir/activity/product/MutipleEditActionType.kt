/*
 * Bulk edit actions, each carrying a string identity equal to its own name.
 */
package com.garmerel.boutir.activity.product

enum class MutipleEditActionType(val identity: String) {
    publish("publish"),
    unpublish("unpublish"),
    delete("delete")
}
