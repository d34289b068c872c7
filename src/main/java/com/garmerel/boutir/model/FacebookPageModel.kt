/*
 * Immutable record whose fields all default to zero or empty strings.
 */
package com.garmerel.boutir.model

data class FacebookPageModel(
    val fanCount:Int = 0,
    val pageId: String = "",
    val displayName: String = "",
    val fbfanpageToken: String = ""
)
