/*
 * Holds the mutable state of one keyword list row. By default it is an empty, addable,
 * non-removable Keyword row at index 0.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

class KeywordItemModel(
    var index: Int = 0,
    var keyword: String = "",
    var canRemove: Boolean = false, // 可否移除
    var canAdd: Boolean = true, // 可否添加
    var isDuplicated: Boolean = false,
    var type: KeywordSectionType = KeywordSectionType.Keyword
)
