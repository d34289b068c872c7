/*
 * Three edit modes, each carrying an identifier string equal to its own name.
 */
package com.garmerel.boutir.activity.store.TierSetting

enum class EditConditionType(val identifier: String) {
    create("create"),
    edit("edit"),
    createdEdit("createdEdit")
}
