/*
 * Lists the named scope sections. Each pairs a scope name with a section id.
 */
package com.garmerel.boutir.di

import java.io.Serializable

sealed class DataModuleScope(val scopeName: String, val sectionId: String) : Serializable {
    object createFBAdScopeSection : DataModuleScope(
        "CreateFBAdRepository",
        "CreateFBAdScopeSectionId"
    )
}
