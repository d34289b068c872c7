/*
 * Switching the creation type clears the shared creation protocol's data first, then records the
 * new type on it.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.BasicCreateFacebookViewModel

class CreateFacebookAdViewModel(): BasicCreateFacebookViewModel() {

    fun onChangeCreateAdType(createAdType: CreateAdType){
        createAdProtocol.reSetData()
        createAdProtocol.setCreateType(createAdType)
    }

}
