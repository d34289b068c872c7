/*
 * Serializable record of the tokens, IDs and display names for a page, pixel, catalog, business
 * and user, with every field starting as an empty string.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import java.io.Serializable

data class CreateAdAccountModel(
    var fbToken:String = "" ,
    var pageToken:String = "" ,
    var pixelId:String = "",
    var catalogId:String = "" ,
    var businessId:String = "",
    var pageId:String = "",
    var fbUserId:String = "",


    var pageName:String = "" ,
    var pixelName:String = "",
    var catalogName:String = "" ,
) : Serializable
