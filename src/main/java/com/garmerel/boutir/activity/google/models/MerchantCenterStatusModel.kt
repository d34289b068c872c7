/*
 * Carries two issue messages for a merchant center status, where an empty string means no issue of
 * that kind.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MerchantCenterStatusModel(
    @SerializedName("normal_issue")
    var normalIssue:String = "",
    @SerializedName("critical_issue")
    var criticalIssue:String = ""
):Serializable{

    /**
     * True when either message is non-empty.
     */
    val hasError:Boolean
        get() = normalIssue.isNotEmpty() || criticalIssue.isNotEmpty()

    fun isCriticalIssue():Boolean{
        return criticalIssue.isNotEmpty()
    }

    /**
     * Critical wins: with normal "A" and critical "B" this returns "B"; with both empty it returns
     * an empty string.
     */
    fun getErrorMsg():String{
        return if(isCriticalIssue()) criticalIssue else normalIssue
    }
}
