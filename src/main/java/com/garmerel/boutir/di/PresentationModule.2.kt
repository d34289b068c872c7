package com.garmerel.boutir.di

import org.koin.dsl.module

/**
 * Adds no bindings of its own; every definition comes from presentationModuleDefinition.
 */
val presentationModule = module {
    presentationModuleDefinition()
}
