/*
 * Base for ad-creation view models that share one repository taken from a Koin scope.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.di.DataModuleScope

import org.koin.java.KoinJavaComponent

abstract class BasicCreateFacebookViewModel : BaseViewModel() {

    /**
     * Resolved on first access, so the Koin scope for this section must already be open by then;
     * later reads reuse the same instance.
     */
    val createAdProtocol: FacebookAdCreateRepository by lazy {
        KoinJavaComponent.getKoin().getScope(DataModuleScope.createFBAdScopeSection.sectionId)
            .get<FacebookAdCreateRepository>()
    }
}
