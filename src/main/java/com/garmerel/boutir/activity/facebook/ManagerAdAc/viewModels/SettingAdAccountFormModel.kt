/*
 * Holds the business, page, pixel and catalog picked while setting up an ad account. Every field
 * starts null, and it is Serializable so the whole selection can be passed along.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels

import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FBCommonModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel

import java.io.Serializable

data class SettingAdAccountFormModel(
    var businessModel: FacebookBusinessModel? = null,
    var pageModel: FBCommonModel? = null,
    var pixelModel: FBCommonModel? = null,
    var catalogModel: FBCommonModel? = null,
) : Serializable
