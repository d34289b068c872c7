/*
 * Registers repositories with Koin. Five are app-wide singletons, each built on its first request
 * and then reused. FacebookAdCreateRepository exists only inside a named scope, so a caller must
 * open that scope before resolving it.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.launch.country.repository.ChangeCountryRepository
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.repository.SubCateAddProductRepository

import org.koin.core.qualifier.named
import org.koin.dsl.module

val dataModule = module {
    single {
        CategoryRepository()
    }
    single {
        SubCateAddProductRepository()
    }
    single {
        ChangeCountryRepository()
    }
    single {
        CreateFacebookAdRepository()
    }
    single {
        FacebookMessengerCreateRepository()
    }

    // The qualifier is taken from DataModuleScope, so code that opens the scope and this
    // declaration use the same name.
    scope(named(DataModuleScope.createFBAdScopeSection.scopeName)) {
        // Each open scope builds its own instance, which is released when that scope closes.
        scoped {
            FacebookAdCreateRepository()
        }
    }
}
