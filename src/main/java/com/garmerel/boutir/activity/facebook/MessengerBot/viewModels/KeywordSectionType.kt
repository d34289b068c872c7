/*
 * Lists the row kinds used by KeywordItemModel.type, which defaults to Keyword.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

enum class KeywordSectionType {
    Keyword, Add
}
